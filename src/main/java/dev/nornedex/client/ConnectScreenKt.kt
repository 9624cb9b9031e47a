@file:JvmName("ConnectScreenKt")

package dev.nornedex.client

/**
 * Section keys compared as plain strings. Keep all three distinct.
 */
private const val SECTION_PRIVATE = "private"

private const val SECTION_WHITELIST = "whitelist"

private const val SECTION_STANDARD = "standard"
