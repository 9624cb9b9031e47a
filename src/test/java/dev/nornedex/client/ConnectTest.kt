/*
 * Covers the VPN path from the Connect tab to NorneDexService under Robolectric. The activity asks
 * for consent and sends the service an intent. The test builds or feeds the service with that
 * intent. The service reports its status through broadcasts, the tab and its notification. Tests
 * check the subscription gate, the TUN settings read through TunShadow, live switches, the profile
 * reused through ProfileStore, network and screen events, and the split tunnel choices kept by
 * SplitTunnelStore. Every connect ends with disconnect, which also forgets the remembered profile.
 */
package dev.nornedex.client

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.TunShadow

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private lateinit var activity: MainActivity
    private val root get() = activity.window.decorView
    private fun str(id: Int) = activity.getString(id)

    /** The statuses the service has broadcast; its threads add to this synchronized list as it is read. */
    private fun sentStatuses(app: Application): List<String> =
        shadowOf(app).broadcastIntents.let { sent -> synchronized(sent) { sent.mapNotNull { it.getStringExtra("status") } } }

    /**
     * Without a subscription, the toggle must neither ask for VPN consent nor start the service,
     * so both queues stay empty, and the bottom navigation ends on Subscription.
     */
    @Test
    fun `without a subscription the toggle routes to Subscription and starts nothing`() {
        activity = openApp()
        assertTrue(hasText(root, str(R.string.connection_hint_need_subscription)))
        tap(root, str(R.string.action_connect))
        idleUntil { hasText(root, str(R.string.sub_none)) }
        assertEquals(R.id.nav_subscription, shown(root).filterIsInstance<BottomNavigationView>().single().selectedItemId)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun `connect builds the TUN and shows connected on the tab and in the notification, a second tap stops`() {
        activity = openSubscribed()
        val service = connect(activity)
        // The notification the service posts, looked up by its id, must show the same connected
        // label as the tab.
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(str(R.string.status_connected), shadowOf(notification).contentText)
        assertTrue(hasText(root, str(R.string.action_disconnect)))
        // The app's own package is among the TUN's disallowed applications, so its own traffic
        // stays outside the tunnel.
        assertTrue(TunShadow.disallowedApplications().contains(activity.packageName))
        disconnect(activity, service)
        // Disconnecting clears the profile kept in ProfileStore.
        assertNull(ProfileStore.profileJson(activity))
    }

    @Test
    fun `a stop and an immediate connect keep the new tunnel when the old worker ends late`() {
        activity = openSubscribed()
        val service = connect(activity)
        // The old connect workers are captured by thread name before the stop, so they can be
        // joined after the new tunnel is up.
        val oldWorkers = Thread.getAllStackTraces().keys.filter { it.name == "vpn-connect" }
        // Holding the service's lock keeps the old worker between its tunnel's end and its teardown.
        synchronized(service.get()) {
            tap(root, str(R.string.action_disconnect))
            // Start ids rise with each command (1, 2, 3), in the order a real series of start
            // requests would give them.
            service.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
            idleUntil { hasText(root, str(R.string.status_disconnected)) }
            tap(root, str(R.string.action_connect))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            lateinit var start: Intent
            idleUntil { shadowOf(activity).nextStartedService?.also { start = it } != null }
            service.withIntent(start).startCommand(0, 3)
            idleUntil { hasText(root, str(R.string.status_connected)) }
        }
        // Joining gives each old worker up to 8 seconds to finish its late teardown. The main
        // looper is then drained so any status it posted reaches the screen before the asserts.
        // The status must still be connected.
        oldWorkers.forEach { it.join(8000) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("connected", NorneDexService.currentStatus())
        assertTrue(hasText(root, str(R.string.status_connected)))
        disconnect(activity, service)
    }

    /**
     * Picking another protocol while connected must send ACTION_SWITCH with the new profile, pass
     * through reconnecting, and end connected with the protocol named on the tab.
     */
    @Test
    fun `another server or protocol while connected switches the live tunnel`() {
        activity = openSubscribed()
        val service = connect(activity)
        pick(activity, R.string.connect_protocol_label, "Hysteria 2")
        lateinit var switch: Intent
        idleUntil { shadowOf(activity).nextStartedService?.also { switch = it } != null }
        assertEquals(NorneDexService.ACTION_SWITCH, switch.action)
        assertTrue(switch.getStringExtra(NorneDexService.EXTRA_PROFILE_JSON)!!.contains("\"hy2\""))
        service.withIntent(switch).startCommand(0, 2)
        idleUntil { "reconnecting" in sentStatuses(activity.application) }
        idleUntil { hasText(root, str(R.string.status_connected)) && hasText(root, "Hysteria 2 ·") }
        disconnect(activity, service)
    }

    /**
     * The services here are built without the activity, from no intent or a bare start intent, so
     * only the profile remembered in ProfileStore decides what they connect.
     */
    @Test
    fun `the service alone restarts the remembered profile, follows the network and the screen, and stops`() {
        activity = openSubscribed()
        var profile: String? = null
        // The active profile is taken from AccountController before remembering it, so the service
        // restarts with a profile the engine accepts.
        AccountController.activeProfile(onResult = { profile = it }, onError = {})
        idleUntil { profile != null }
        val app = activity.application

        // No intent and nothing remembered: nothing to connect.
        Robolectric.buildService(NorneDexService::class.java).create().startCommand(0, 1)
        // With nothing remembered, the status is checked at once after startCommand, and it stays
        // disconnected.
        assertEquals("disconnected", NorneDexService.currentStatus())

        ProfileStore.remember(app, profile!!)
        val service = Robolectric.buildService(NorneDexService::class.java).create().startCommand(0, 1)
        idleUntil { sentStatuses(app).lastOrNull() == "connected" }
        // Clearing the broadcasts first makes the screen-on check exact: waking the screen must
        // send connected once and nothing else.
        shadowOf(app).clearBroadcastIntents()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idleUntil { sentStatuses(app) == listOf("connected") }

        val manager = shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java))
        // Every registered network callback hears a new network, which must cause a reconnect
        // followed by connected.
        manager.networkCallbacks.forEach { it.onAvailable(org.robolectric.shadows.ShadowNetwork.newInstance(4242)) }
        idleUntil { sentStatuses(app).containsAll(listOf("reconnecting", "connected")) }

        // onRevoke, which the system calls when the VPN permission is taken away, must stop the
        // tunnel, broadcast disconnected last, and clear the remembered profile.
        service.get().onRevoke()
        idleUntil { NorneDexService.currentStatus() == "disconnected" && sentStatuses(app).last() == "disconnected" }
        assertNull(ProfileStore.profileJson(app))

        // A profile the engine can't read fails the start and is forgotten.
        Robolectric.buildService(NorneDexService::class.java,
            Intent(app, NorneDexService::class.java).setAction(NorneDexService.ACTION_START).putExtra(NorneDexService.EXTRA_PROFILE_JSON, "{}"))
            .create().startCommand(0, 1)
        // The failure status has the form error: with a detail, the prefix that statusKind reads
        // as error.
        idleUntil { sentStatuses(app).any { it.startsWith("error: ") } }
        idleUntil { ProfileStore.profileJson(app) == null }
    }

    /**
     * Two launcher apps are installed in the package manager so that the apps dialog lists them by
     * label.
     */
    @Test
    fun `apps switched off stay outside the VPN, forced apps stay locked, enable all clears the choice`() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((pkg, label) in listOf("org.example.mail" to "Почта", "ru.ok.android" to "OK")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label }
            })
        }
        activity = openSubscribed()
        tap(root, activity.getString(R.string.apps_title))
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val switch = { text: String -> shown(dialog).filterIsInstance<SwitchCompat>().first { it.text.contains(text) } }
        // Clicking the mail app's switch turns it off and stores it as bypassed. The OK app is
        // forced out, so its switch stays off after the click, and it is never written to the
        // stored set.
        switch("Почта").performClick()
        switch("OK").performClick()
        assertFalse(switch("OK").isChecked)
        assertEquals(setOf("org.example.mail"), SplitTunnelStore.load(activity).packages)
        ShadowDialog.getLatestDialog().dismiss()

        val service = connect(activity)
        // Both the chosen app and the forced app are disallowed in the TUN.
        assertTrue(TunShadow.disallowedApplications().containsAll(listOf("org.example.mail", "ru.ok.android")))
        disconnect(activity, service)

        // The dialog's neutral button clears the choice, and the stored set must end up empty.
        tap(root, activity.getString(R.string.apps_title))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
        idleUntil { SplitTunnelStore.load(activity).packages.isEmpty() }
    }
}
