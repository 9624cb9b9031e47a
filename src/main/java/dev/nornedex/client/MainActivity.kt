/*
 * Runs a bottom-navigation shell whose tab screens are swapped inside a content frame, with the
 * whole layout wrapped by a StartupGate that AccountController updates drive. Engine status comes
 * from NorneDexService as broadcasts while the activity is started. It is cached in engineStatus
 * and pushed to the connect and traffic screens through publishStatus. The connect toggle does one
 * of three things: it stops the service, routes to the Subscription tab, or gets VPN permission,
 * fetches the active profile and starts the service. Reconnect fetches the profile and sends it
 * with a switch action instead. The screens are built in onCreate, before onStart first calls
 * publishStatus.
 */
package dev.nornedex.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

class MainActivity : AppCompatActivity() {

    /**
     * Last status string seen. It starts as "disconnected" and is read by onToggleConnection and,
     * through its lambda, by the traffic screen.
     */
    private var engineStatus: String = "disconnected"

    private lateinit var nav: BottomNavigationView
    private lateinit var content: FrameLayout

    private lateinit var gate: StartupGate

    /**
     * Detach handle returned by AccountController.observe; it is nulled after use so onDestroy
     * invokes it at most once.
     */
    private var unobserveGate: (() -> Unit)? = null

    /**
     * Tab now in the content frame, or null before the first showScreen; used to skip reselection
     * and to call onHide on the outgoing screen.
     */
    private var current: Screen? = null

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. A refused permission becomes an error status instead of a
     * start.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) startVpnService()
        else publishStatus("error: ${getString(R.string.status_permission_denied)}")
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a "status" extra are dropped.
            val status = intent.getStringExtra("status") ?: return
            runOnUiThread { publishStatus(status) }
        }
    }

    // Tab screens, built in onCreate.
    private lateinit var connectScreen: ConnectScreen
    private lateinit var subscriptionScreen: SubscriptionScreen
    private lateinit var trafficScreen: TrafficScreen
    private lateinit var accountScreen: AccountScreen

    /** Mirror the latest engine status into every screen that surfaces it. */
    private fun publishStatus(status: String) {
        // Only the connect and traffic screens get the status; the lateinit screens must already
        // be built or this throws.
        engineStatus = status
        connectScreen.setEngineStatus(status)
        trafficScreen.setEngineStatus(status)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start the account controller before any screen is built.
        AccountController.start(applicationContext)

        connectScreen = ConnectScreen(this, onToggle = { onToggleConnection() }, onReconnect = { reconnect() })
        subscriptionScreen = SubscriptionScreen(this)
        // The lambda reads engineStatus on each call, so the traffic screen always sees the latest
        // value, not a copy.
        trafficScreen = TrafficScreen(this) { engineStatus }
        accountScreen = AccountScreen(this)
        // The gate wraps the nav root, and gate.root is what becomes the content view.
        gate = StartupGate(this, buildRoot())

        setContentView(gate.root)
        // The connect tab is placed directly, without going through the nav listener.
        showScreen(connectScreen)

        // Unbound in onDestroy via the returned handle.
        unobserveGate = AccountController.observe(gate::apply)
    }

    override fun onDestroy() {
        unobserveGate?.invoke()
        unobserveGate = null
        // Let the visible screen unwind through its onHide.
        current?.onHide()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started and unregistered in onStop, so broadcasts sent while
        // stopped are missed. The currentStatus read below covers that gap. RECEIVER_NOT_EXPORTED
        // admits only this app's broadcasts.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            IntentFilter(NorneDexService.STATUS_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Re-assert the engine's current state.
        publishStatus(NorneDexService.currentStatus())
    }

    override fun onStop() {
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    private fun buildRoot(): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_app)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Active tab screen fills the remaining space above the bottom nav.
        content = FrameLayout(this).apply {
            // Height 0 with weight 1 gives the frame all the height the nav leaves.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        root.addView(content)

        nav = BottomNavigationView(this).apply {
            inflateMenu(R.menu.bottom_nav)
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.sea_800))
            itemIconTintList = ContextCompat.getColorStateList(this@MainActivity, R.color.nav_item)
            itemTextColor = ContextCompat.getColorStateList(this@MainActivity, R.color.nav_item)
            labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
            isItemHorizontalTranslationEnabled = false
            // Returning true keeps the tapped item selected; an unknown id also returns true but
            // leaves the current screen in place.
            setOnItemSelectedListener { item ->
                val screen = when (item.itemId) {
                    R.id.nav_connect -> connectScreen
                    R.id.nav_subscription -> subscriptionScreen
                    R.id.nav_stats -> trafficScreen
                    R.id.nav_account -> accountScreen
                    else -> return@setOnItemSelectedListener true
                }
                showScreen(screen)
                true
            }
        }
        root.addView(nav, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        return root
    }

    /** Swap the active tab screen. Guards the same-tab reselection; runs onHide on the outgoing
     *  screen before onShow on the incoming (see [Screen]). */
    private fun showScreen(screen: Screen) {
        // Identity check: tapping the shown tab again does not rerun onHide and onShow.
        if (current === screen) return
        current?.onHide()
        // The frame holds one screen at a time, so the old root is removed before the new one is
        // added.
        content.removeAllViews()
        content.addView(screen.root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        current = screen
        screen.onShow()
    }

    // ---- Connection behaviour ------------------------------------------------------------------

    private fun onToggleConnection() {
        // statusKind classifies the status string. For example, "connected" falls in the active
        // set, so the toggle sends a stop instead of a start.
        val kind = statusKind(engineStatus)
        if (kind == "connecting" || kind == "connected" || kind == "reconnecting") {
            // Shown at once, before the service reports back.
            publishStatus("disconnecting")
            val stop = Intent(this, NorneDexService::class.java).apply {
                action = NorneDexService.ACTION_STOP
            }
            startService(stop)
            return
        }
        // No usable subscription: route to Subscription, start nothing, and don't prompt for
        // VPN permission.
        if (!AccountController.state.hasActiveSubscription) {
            selectSubscriptionTab()
            return
        }
        // prepare returns null when consent is already granted; otherwise it returns the consent
        // intent, and startVpnService runs only after RESULT_OK.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startVpnService()
        }
    }

    private fun startVpnService() {
        // Set before the asynchronous profile fetch so the toggle reads as active meanwhile; a
        // second tap then stops the service instead of starting twice.
        publishStatus("connecting")
        AccountController.activeProfile(
            onResult = { json ->
                if (json == null) {
                    publishStatus("disconnected")
                    Toast.makeText(this, R.string.status_no_profile, Toast.LENGTH_LONG).show()
                    selectSubscriptionTab()
                } else {
                    val start = Intent(this, NorneDexService::class.java).apply {
                        action = NorneDexService.ACTION_START
                        putExtra(NorneDexService.EXTRA_PROFILE_JSON, json)
                    }
                    ContextCompat.startForegroundService(this, start)
                }
            },
            onError = { err ->
                publishStatus("error: $err")
                Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            },
        )
    }

    /** Route to the Subscription tab — setting `selectedItemId` fires
     *  setOnItemSelectedListener → showScreen, as a tap would. */
    private fun selectSubscriptionTab() {
        nav.selectedItemId = R.id.nav_subscription
    }

    private fun reconnect() {
        // Live reconnect: no VPN-permission prompt — send the active profile straight to the
        // service via SWITCH. On failure the status falls back to the service's current one.
        publishStatus("reconnecting")
        AccountController.activeProfile(
            onResult = { json ->
                if (json == null) {
                    // Nothing was stopped here, so the service's own status is restored instead of
                    // forcing "disconnected".
                    publishStatus(NorneDexService.currentStatus())
                    Toast.makeText(this, R.string.status_no_profile, Toast.LENGTH_LONG).show()
                    selectSubscriptionTab()
                } else {
                    val switch = Intent(this, NorneDexService::class.java).apply {
                        action = NorneDexService.ACTION_SWITCH
                        putExtra(NorneDexService.EXTRA_PROFILE_JSON, json)
                    }
                    // Sent as a foreground-service start, like ACTION_START, with the same profile
                    // extra.
                    ContextCompat.startForegroundService(this, switch)
                }
            },
            onError = { err ->
                publishStatus(NorneDexService.currentStatus())
                Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            },
        )
    }

    private fun dp(v: Int): Int = UiKit.dp(this, v)
}
