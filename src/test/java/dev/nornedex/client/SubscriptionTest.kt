/*
 * Walks the Subscription and Traffic tabs under Robolectric. buy taps the first plan and returns
 * the pay link it opened. Server and EngineShadow calls decide whether an invoice is paid, a plan
 * is withdrawn or a trial runs out, and AccountController.resync reloads the account after such
 * changes. Expected dates are today plus the plan's or trial's days, run through UiKit.date. The
 * traffic test writes bytes into the TUN so the engine's stats count them.
 */
package dev.nornedex.client

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.EngineShadow
import standin.Server
import rendavia.Rendavia
import standin.TunShadow
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    /** Buys the first plan and returns the pay link that was opened. */
    private fun buy(): String {
        selectTab(activity, R.id.nav_subscription)
        // The plan line is matched literally, so buy depends on the first plan the server offers.
        idleUntil { hasText(root, "1 месяц · 199 ₽ · 30 дн.") }
        tap(root, str(R.string.sub_buy))
        lateinit var link: Intent
        idleUntil { shadowOf(activity).nextStartedActivity?.also { link = it } != null }
        assertEquals(Intent.ACTION_VIEW, link.action)
        // Checked right after the link opens, while the invoice is still being awaited.
        assertTrue(hasText(root, str(R.string.sub_awaiting_payment)))
        return link.dataString!!
    }

    @Test
    fun `without a subscription the plans are offered, and an unpaid invoice ends as not paid`() {
        activity = openApp()
        buy()
        assertTrue(hasText(root, str(R.string.sub_none)))
        // With no payment, the wait ends as not paid and the subscription stays none.
        idleUntil { hasText(root, str(R.string.sub_not_paid)) }
        assertTrue(hasText(root, str(R.string.sub_none)))
    }

    @Test
    fun `a paid invoice activates the subscription, an unpaid second one leaves it, and the Connect toggle then connects`() {
        activity = openApp()
        // The invoice id is the last path segment of the pay link. Marking it paid on Server lets
        // the wait end as paid, with an end date 30 days from today.
        Server.markPaid(buy().substringAfterLast('/'))
        val until = UiKit.date(LocalDate.now().plusDays(30).toString())
        idleUntil { hasText(root, str(R.string.sub_paid)) && hasText(root, str(R.string.sub_active, until)) }
        // A second invoice that nobody pays stays unpaid, and the end date stays.
        tap(root, str(R.string.sub_extend))
        idleUntil { shadowOf(activity).nextStartedActivity != null }
        idleUntil { hasText(root, str(R.string.sub_not_paid)) }
        // The end date is checked again after the second, unpaid invoice, and it must be
        // unchanged.
        assertTrue(hasText(root, str(R.string.sub_active, until)))

        selectTab(activity, R.id.nav_connect)
        // A server is picked and named on the tab before the toggle connects, which shows that the
        // paid subscription opens the tunnel.
        pick(activity, R.string.connect_pick_server, "Хельсинки")
        idleUntil { hasText(root, "Хельсинки ·") }
        disconnect(activity, connect(activity))
    }

    @Test
    fun `a plan the server no longer sells shows its error`() {
        activity = openApp()
        selectTab(activity, R.id.nav_subscription)
        idleUntil { hasText(root, "1 месяц") }
        // The plan is withdrawn after the list shows it, so the buy sends an id the server no
        // longer sells, and its error text is shown as given.
        EngineShadow.withdrawPlan("m1")
        tap(root, str(R.string.sub_buy))
        idleUntil { hasText(root, "unknown plan: m1") }
    }

    @Test
    fun `the status follows a trial and its end`() {
        activity = openApp()
        Server.grantTrial(3)
        // Each change made on the server side is followed by resync, so the tab reads the account
        // state again.
        AccountController.resync()
        selectTab(activity, R.id.nav_subscription)
        idleUntil { hasText(root, str(R.string.sub_trial_active, UiKit.date(LocalDate.now().plusDays(3).toString()))) }
        assertTrue(hasText(root, str(R.string.sub_trial_note)))
        EngineShadow.expire()
        AccountController.resync()
        idleUntil { hasText(root, str(R.string.sub_trial_over)) }
        selectTab(activity, R.id.nav_connect)
        // The trial's end also changes the hint on the Connect tab.
        assertTrue(hasText(root, str(R.string.connection_hint_trial_over)))
    }

    @Test
    fun `the Traffic tab loads the stats and counts a tunnel session`() {
        activity = openSubscribed()
        selectTab(activity, R.id.nav_stats)
        assertTrue(hasText(root, str(R.string.stats_loading)))
        idleUntil { hasText(root, str(R.string.stats_sessions, 0)) }
        assertTrue(hasText(root, str(R.string.stats_out, "0 Б")))

        selectTab(activity, R.id.nav_connect)
        val service = connect(activity)
        // Bytes written from the apps' side of the TUN count as outgoing traffic. 1536 bytes is
        // 1.5 KB, and the wait polls the engine's stats JSON until it reports them.
        java.io.FileOutputStream(TunShadow.appsSide().fileDescriptor).write(ByteArray(1536))
        idleUntil { Rendavia.statsJSON().contains("\"bytesOut\":1536") }
        selectTab(activity, R.id.nav_stats)
        idleUntil { hasText(root, str(R.string.stats_out, "1.5 КБ")) }
        assertTrue(hasText(root, str(R.string.stats_sessions, 1)))
        assertTrue(hasText(root, str(R.string.status_connected)))
        selectTab(activity, R.id.nav_connect)
        disconnect(activity, service)
        selectTab(activity, R.id.nav_stats)
        // After disconnecting, the Traffic tab shows the disconnected status.
        idleUntil { hasText(root, str(R.string.status_disconnected)) }
    }
}
