package dev.nornedex.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.EngineShadow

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
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { AccountController.state.phase == "ready" }
    return activity
}
