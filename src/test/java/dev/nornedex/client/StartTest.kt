/*
 * Checks the gate MainActivity shows before its tabs. A start failure set through EngineShadow
 * shows the failure with retry. A retry after clearing the failure reaches the tabs. A starting
 * state pushed through AccountController hides the tabs behind the loading screen until resync
 * brings them back.
 */
package dev.nornedex.client

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.EngineShadow

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `the gate shows a failure with retry, then the tabs, and loading while the engine starts`() {
        EngineShadow.failStart(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val tabsShown = { shown(root).any { it is BottomNavigationView } }
        idleUntil { hasText(root, activity.getString(R.string.account_local_failure)) }
        assertFalse(tabsShown())

        EngineShadow.failStart(false)
        tap(root, activity.getString(R.string.gate_retry))
        idleUntil(done = tabsShown)

        // Pushing a starting state directly hides the tabs again, even after they were shown;
        // resync must restore them.
        AccountController.onStateChanged("""{"status":"starting"}""")
        idleUntil { hasText(root, activity.getString(R.string.gate_loading_title)) }
        assertFalse(tabsShown())
        AccountController.resync()
        idleUntil(done = tabsShown)
    }
}
