/*
 * Shows a captcha widget page in a WebView and reports its outcome to CaptchaBridge, tagged with
 * the round number from the launching Intent. Outcomes come from the page calling AndroidBridge
 * methods, from any navigation whose URL carries success_token, or as a cancellation when the
 * window closes or a newer round takes it over. Every path goes through settle, which runs on the
 * UI thread and uses the settled flag so only the first outcome is reported before the Activity
 * finishes. tokenFromUrl reads the token from a URL's query or fragment, and redact masks token
 * values in logged URLs.
 */
package dev.nornedex.client

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import rendavia.Rendavia

/**
 * Hosts the VK captcha widget in a WebView and hands the token back to [CaptchaBridge].
 *
 * The token is collected two ways:
 *  - [JsBridge]: the widget calls `AndroidBridge.VKCaptchaGetResult(json)` directly.
 *  - [onNavigation]: a navigation to a URL carrying `success_token`.
 *
 * A running window is reused for a new round through [onNewIntent].
 */
class CaptchaActivity : AppCompatActivity() {
    /**
     * Built in buildRoot, so it stays uninitialized when onCreate returns early on a missing URL;
     * onNewIntent and onDestroy check isInitialized before touching it.
     */
    private lateinit var web: WebView
    /**
     * Round this window reports under; CaptchaBridge drops reports whose round differs from its
     * live one.
     */
    private var round = 0L
    /**
     * True once the current round has reported an outcome; it blocks further reports and the
     * cancel in onDestroy, and onNewIntent resets it for a new round.
     */
    private var settled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL)
        // With no URL there is nothing to load, so the Activity closes before any view is built;
        // round is still 0 here, so onDestroy reports its cancel for round 0.
        if (url.isNullOrBlank()) {
            Log.e(TAG, "started without a widget URL")
            finish()
            return
        }
        round = intent.getLongExtra(EXTRA_ROUND, 0L)

        setContentView(buildRoot())
        configureWebView()
        web.loadUrl(url)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        val url = newIntent.getStringExtra(EXTRA_URL)
        // A new intent without a URL, or one that arrives before the WebView exists, is ignored
        // and the current round keeps the window.
        if (url.isNullOrBlank() || !::web.isInitialized) return
        val next = newIntent.getLongExtra(EXTRA_ROUND, 0L)
        // A repeated delivery of the same round keeps the page that is already loaded.
        if (next == round) return
        Log.i(TAG, "round $next takes over the window from $round")
        // The round being replaced is reported as cancelled unless it has already settled.
        if (!settled) CaptchaBridge.cancel(round)
        setIntent(newIntent)
        round = next
        settled = false
        web.loadUrl(url)
    }

    private fun buildRoot(): ViewGroup {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_app)
        }
        root.addView(
            TextView(this).apply {
                text = getString(R.string.captcha_title)
                gravity = Gravity.CENTER
                textSize = 16f
                setTextColor(getColor(R.color.text_primary))
                setPadding(dp(16), dp(20), dp(16), dp(12))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        web = WebView(this)
        // Height 0 with weight 1 gives the WebView all the vertical space left below the title.
        root.addView(
            web,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        return root
    }

    private fun configureWebView() {
        // Remote WebView debugging is switched on only in debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(web, true)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // HTTP subresources on an HTTPS page are blocked.
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.settings.userAgentString = Rendavia.captchaUserAgent()
        // The page reaches JsBridge's @JavascriptInterface methods through the global name
        // AndroidBridge.
        web.addJavascriptInterface(JsBridge(), "AndroidBridge")

        // All three navigation hooks feed onNavigation, so a token URL is caught whether it comes
        // as a page start, a requested navigation or a history update; settle ignores the
        // duplicates.
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                Log.i(TAG, "page started: ${redact(url)}")
                onNavigation(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                onNavigation(request.url.toString())
                // Returning false lets the WebView load the URL itself; the token is only read,
                // and the navigation goes on.
                return false
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                onNavigation(url)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                Log.d(TAG, "console: ${msg.message()}")
                // Returning true marks the console message as handled once it is logged.
                return true
            }
        }
    }

    /** Callbacks exposed to the widget page as `AndroidBridge`. */
    private inner class JsBridge {
        @JavascriptInterface
        fun VKCaptchaGetResult(paramsJSON: String) {
            // Malformed JSON becomes null through runCatching, and a missing token key gives a
            // blank value; both count as no result.
            val token = runCatching { JSONObject(paramsJSON).optString("token") }.getOrNull()
            if (token.isNullOrBlank()) {
                Log.w(TAG, "widget reported a result without a token")
                return
            }
            // JavaScript interface methods run on a WebView background thread, which is why settle
            // moves the work onto the UI thread.
            settle("bridge") { CaptchaBridge.deliver(round, token) }
        }

        @JavascriptInterface
        fun VKCaptchaCloseCaptcha(paramsJSON: String) {
            Log.i(TAG, "widget closed")
            // A close by the widget and a close by the user both report a cancellation.
            settle("close") { CaptchaBridge.cancel(round) }
        }

        @JavascriptInterface
        fun VKCaptchaUserClose(paramsJSON: String) {
            Log.i(TAG, "user dismissed the widget")
            settle("user-close") { CaptchaBridge.cancel(round) }
        }
    }

    private fun onNavigation(url: String) {
        // URLs without a token are ignored, so ordinary navigations leave the round open.
        val token = tokenFromUrl(url) ?: return
        settle("navigation") { CaptchaBridge.deliver(round, token) }
    }

    private fun settle(source: String, report: () -> Unit) {
        runOnUiThread {
            // Checking and setting settled only on the UI thread orders competing reports: the
            // first one wins and later ones do nothing.
            if (settled) return@runOnUiThread
            settled = true
            Log.i(TAG, "captcha settled via $source")
            // report runs before finish, while the Activity is still live; it reads round when it
            // runs, not when settle was called.
            report()
            finish()
        }
    }

    override fun onDestroy() {
        // Closing without any result reports a cancel; settled is set first so nothing else
        // reports afterwards.
        if (!settled) {
            settled = true
            Log.i(TAG, "closed without a result — cancelling")
            CaptchaBridge.cancel(round)
        }
        // The WebView is never built when the Activity was started without a URL.
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation: 16 at density 2.75 gives
     * 44.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "CaptchaActivity"
        // Intent extra keys that CaptchaBridge fills when it starts this Activity.
        const val EXTRA_URL = "widget_url"
        // Which captcha round a window belongs to.
        const val EXTRA_ROUND = "widget_round"
        private const val EVENT_GET_RESULT = "VKCaptchaGetResult"
        private const val EVENT_CLOSE = "VKCaptchaCloseCaptcha"
        private const val EVENT_USER_CLOSE = "VKCaptchaUserClose"
    }
}

/**
 * Extracts the VK captcha `success_token` from a navigation URL's query or fragment,
 * if present. Only http(s) URLs are considered.
 */
fun tokenFromUrl(url: String): String? {
    // URLs with other schemes, such as about:blank, are never parsed.
    if (!url.startsWith("http://") && !url.startsWith("https://")) return null
    // A plain substring check skips URI parsing for most URLs.
    if (!url.contains("success_token")) return null
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
    // A blank query value counts as absent, so the lookup falls through to the fragment.
    val fromQuery = runCatching { uri.getQueryParameter("success_token") }.getOrNull()?.takeIf { it.isNotBlank() }
    if (fromQuery != null) return fromQuery
    val fragment = uri.fragment ?: return null
    return runCatching { Uri.parse("http://x/?$fragment").getQueryParameter("success_token") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}

/** Redacts `session_token` and `success_token` values from a URL before it reaches logs. */
internal fun redact(url: String): String =
    url.replace(Regex("(session_token|success_token)=[^&]+"), "$1=<redacted>")
