/*
 * Tests the captcha step of a connect under Robolectric. openCaptcha grants VPN consent, builds
 * NorneDexService from the captured start intent, and waits for CaptchaActivity to be launched
 * with the engine's URL. The tests then answer in that window in one of three ways: through the
 * object registered as its JavaScript interface, through a page navigation, or by closing it. Each
 * then watches the main window's status for connected or the cancel error.
 */
package dev.nornedex.client

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CaptchaTest {
    private lateinit var activity: MainActivity
    private lateinit var service: ServiceController<NorneDexService>
    private val root get() = activity.window.decorView

    /** Connects on the whitelist server: the engine asks for a captcha, and its window opens. */
    private fun openCaptcha(): ActivityController<CaptchaActivity> {
        activity = openSubscribed("Москва")
        tap(root, activity.getString(R.string.action_connect))
        // Grants VPN consent by answering the activity's pending result request with RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        lateinit var start: Intent
        idleUntil { shadowOf(activity).nextStartedService?.also { start = it } != null }
        // Robolectric does not run a started service by itself, so the service is built from the
        // captured start intent and given a start command.
        service = Robolectric.buildService(NorneDexService::class.java, start).create().startCommand(0, 1)
        lateinit var window: Intent
        // The captcha window is started from the application context, so its intent appears on the
        // application's shadow rather than the activity's.
        idleUntil {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { window = it }?.component?.className ==
                CaptchaActivity::class.java.name
        }
        assertEquals("http://127.0.0.1:8080/captcha?server=wl-msk", window.getStringExtra(CaptchaActivity.EXTRA_URL))
        return Robolectric.buildActivity(CaptchaActivity::class.java, window).setup()
    }

    /**
     * Calls a method of the registered JavaScript interface by name, with a JSON string, as script
     * in the page would. single() requires exactly one WebView in the window.
     */
    private fun widget(captcha: CaptchaActivity, event: String, json: String) {
        val web = shown(captcha.window.decorView).filterIsInstance<WebView>().single()
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod(event, String::class.java).invoke(bridge, json)
    }

    @Test
    fun `the widget's token goes back and the tunnel connects, a result without a token keeps the window open`() {
        val window = openCaptcha()
        // A result without a token must leave the window open.
        widget(window.get(), "VKCaptchaGetResult", "{}")
        assertFalse(window.get().isFinishing)
        // A stale delivery through CaptchaBridge comes before the real token. The connect must
        // still end connected, and the window must close only on the widget's token.
        CaptchaBridge.deliver(0, "stale")
        widget(window.get(), "VKCaptchaGetResult", """{"token":"t0k3n"}""")
        assertTrue(window.get().isFinishing)
        idleUntil { hasText(root, activity.getString(R.string.status_connected)) }
        disconnect(activity, service)
    }

    @Test
    fun `a token in a navigation URL goes back too`() {
        val window = openCaptcha()
        val web = shown(window.get().window.decorView).filterIsInstance<WebView>().single()
        // Feeds the page client a page start on a URL that carries success_token; that alone must
        // close the window and finish the connect.
        shadowOf(web).webViewClient.onPageStarted(web, "https://id.example/done?success_token=abc", null)
        assertTrue(window.get().isFinishing)
        idleUntil { hasText(root, activity.getString(R.string.status_connected)) }
        disconnect(activity, service)
    }

    @Test
    fun `closing the widget or the window cancels, and the connect ends in an error`() {
        // Two ways out: the widget's close event, and a back press with the window destroyed. Each
        // must end the connect with the cancel error.
        var window = openCaptcha()
        widget(window.get(), "VKCaptchaCloseCaptcha", "{}")
        idleUntil { hasText(root, "подтверждение отменено") }
        assertTrue(hasText(root, activity.getString(R.string.action_connect)))

        window = openCaptcha()
        window.get().onBackPressedDispatcher.onBackPressed()
        // Running pause, stop and destroy after back takes the window to its end, and the cancel
        // must still reach the main window.
        window.pause().stop().destroy()
        idleUntil { hasText(root, "подтверждение отменено") }
    }
}
