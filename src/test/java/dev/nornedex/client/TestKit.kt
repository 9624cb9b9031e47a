package dev.nornedex.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import standin.EngineShadow
import standin.Server

/** Runs the main looper until [done] holds; the engine stand-in answers on its own threads. */
fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** The views under [root] that are shown, depth first. */
fun shown(root: View): List<View> =
    if (root.visibility != View.VISIBLE) emptyList()
    else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

fun texts(root: View): List<String> = shown(root).filterIsInstance<TextView>().map { it.text.toString() }

fun hasText(root: View, text: String) = texts(root).any { it.contains(text) }

/** Taps the shown view whose text is [text] (or the row that holds it). */
fun tap(root: View, text: String) {
    val views = shown(root).filterIsInstance<TextView>()
    val view = views.firstOrNull { it.text.toString() == text } ?: views.firstOrNull { it.text.toString().contains(text) }
    checkNotNull(view) { "no view shows \"$text\" among ${texts(root)}" }
    generateSequence<View>(view) { it.parent as? View }.first { it.isClickable }.performClick()
}

/** A new app process's engine, and MainActivity opened on it once the account is ready. */
fun openApp(): MainActivity {
    EngineShadow.reset()
    AccountController.resync()
    // Robolectric gives each test a new Application in the same process, where the app wires
    // CaptchaBridge to the first one only.
    CaptchaBridge.install(RuntimeEnvironment.getApplication())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { AccountController.state.phase == "ready" }
    return activity
}

fun pick(activity: MainActivity, label: Int, choice: String) {
    tap(activity.window.decorView, activity.getString(label))
    tap(ShadowDialog.getLatestDialog().window!!.decorView, choice)
}

/** The app opened with a trial that a test's own call granted, and a server picked. */
fun openSubscribed(server: String = "Амстердам"): MainActivity {
    val activity = openApp()
    Server.grantTrial(7)
    AccountController.resync()
    pick(activity, R.string.connect_pick_server, server)
    idleUntil { hasText(activity.window.decorView, "$server ·") }
    return activity
}

/** Taps the toggle and gives the consent; the host starts the service with the activity's intent. */
fun connect(activity: MainActivity, connected: String = "connected"): ServiceController<NorneDexService> {
    tap(activity.window.decorView, activity.getString(R.string.action_connect))
    val consent = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    lateinit var start: Intent
    idleUntil { shadowOf(activity).nextStartedService?.also { start = it } != null }
    assertEquals(NorneDexService.ACTION_START, start.action)
    val service = Robolectric.buildService(NorneDexService::class.java, start).create().startCommand(0, 1)
    idleUntil { hasText(activity.window.decorView, UiKit.statusLabel(activity, connected)) }
    return service
}

fun disconnect(activity: MainActivity, service: ServiceController<NorneDexService>) {
    tap(activity.window.decorView, activity.getString(R.string.action_disconnect))
    val stop = shadowOf(activity).nextStartedService
    assertEquals(NorneDexService.ACTION_STOP, stop.action)
    service.withIntent(stop).startCommand(0, 2)
    idleUntil { hasText(activity.window.decorView, activity.getString(R.string.status_disconnected)) }
}

fun selectTab(activity: MainActivity, id: Int) {
    shown(activity.window.decorView).filterIsInstance<BottomNavigationView>().single().selectedItemId = id
}
