package dev.nornedex.client

/** Account provider and display name. */
data class IdentitySummary(val provider: String, val displayName: String)
