@file:JvmName("CaptchaActivityKt")

package dev.nornedex.client

import android.net.Uri

/**
 * Extracts the VK captcha `success_token` from a navigation URL's query or fragment,
 * if present. Only http(s) URLs are considered.
 */
fun tokenFromUrl(url: String): String? {
    if (!url.startsWith("http://") && !url.startsWith("https://")) return null
    // Cheap string check that skips parsing for ordinary navigations.
    if (!url.contains("success_token")) return null
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    // The query wins over the fragment. A blank value counts as absent.
    val fromQuery = runCatching { uri.getQueryParameter("success_token") }.getOrNull()?.takeIf { it.isNotBlank() }
    if (fromQuery != null) return fromQuery
    val fragment = uri.fragment ?: return null
    // The fragment is parsed as a query on a placeholder URL, so "#a=1&success_token=abc" yields
    // "abc".
    return runCatching { Uri.parse("http://x/?$fragment").getQueryParameter("success_token") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}

/** Redacts `session_token` and `success_token` values from a URL before it reaches logs. */
internal fun redact(url: String): String =
    url.replace(Regex("(session_token|success_token)=[^&]+"), "$1=<redacted>")
