package dev.nornedex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Random
import kotlin.concurrent.thread
import rendavia.EventListener
import rendavia.Rendavia

/**
 * NorneDex's [VpnService]: the glue between the Android VPN API and the Go engine (`rendavia`):
 *
 *   1. start  → `VpnService.Builder` establishes the TUN and hands its raw fd to Go
 *               (`onTunRequired`: `setTunFd`), while `StartTunnel` runs on a worker thread;
 *               status events are broadcast on [STATUS_ACTION]
 *   2. stop   → `StopTunnel` tears the tunnel down, then the TUN is closed
 *   3. switch → `SwitchProfile` swaps to another profile under the live tunnel
 */
class NorneDexService : VpnService() {

    /**
     * The worker is replaced only once the previous thread is no longer alive.
     */
    private var vpnThread: Thread? = null
    /**
     * The service owns the TUN fd. It is closed when replaced in onTunRequired or in stopVpn.
     */
    private var tunPfd: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // Start the account controller even if the app's Activity is never opened.
        AccountController.start(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val profileJson = intent.getStringExtra(EXTRA_PROFILE_JSON)
                if (profileJson == null) {
                    Log.e(TAG, "ACTION_START received without profile JSON")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Remember the profile FIRST: a START_STICKY restart is delivered with a null
                // intent, and this is the configuration it reconnects with.
                ProfileStore.remember(this, profileJson)
                // The foreground notification is posted before any tunnel work begins.
                startForegroundWithNotification()
                startVpn(profileJson)
                return START_STICKY
            }
            ACTION_SWITCH -> {
                val profileJson = intent.getStringExtra(EXTRA_PROFILE_JSON)
                if (profileJson == null) {
                    Log.e(TAG, "ACTION_SWITCH received without profile JSON")
                    return START_STICKY
                }
                ProfileStore.remember(this, profileJson)
                switchVpn(profileJson)
                return START_STICKY
            }
            ACTION_STOP -> {
                // The profile is cleared before teardown, so a restart racing the stop finds
                // nothing to reconnect.
                ProfileStore.forget(this)   // a deliberate stop is never undone by a restart
                stopVpn()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // No action means the service was started without an intent (a START_STICKY restart or
        // always-on VPN): reconnect with the remembered profile, if there is one.
        val remembered = ProfileStore.profileJson(this)
        if (remembered == null) {
            // Without an intent or a stored profile there is nothing to connect to. NOT_STICKY
            // stops the system from retrying.
            Log.i(TAG, "started with no intent and no remembered profile — nothing to connect")
            stopSelf()
            return START_NOT_STICKY
        }
        Log.i(TAG, "started with no intent (always-on or restart) — reconnecting the last profile")
        startForegroundWithNotification()
        startVpn(remembered)
        return START_STICKY
    }

    /**
     * startVpn, switchVpn and stopVpn all lock the service instance, so start, switch and teardown
     * never interleave.
     */
    @Synchronized
    private fun startVpn(profileJson: String) {
        // A tunnel is already live (or connecting): answer with its current status instead of
        // starting a second worker.
        val running = vpnThread
        // A finished thread does not count as running, so a fresh start is allowed after the
        // tunnel ends, even before stopVpn clears the field.
        if (running != null && running.isAlive) {
            Log.i(TAG, "tunnel already running — answering the duplicate start with the current status")
            sendStatus(currentStatus())
            return
        }

        // This is set before the worker starts, so a duplicate start or status query in the
        // meantime never reports "disconnected". It lives in the companion so currentStatus()
        // works without a service instance.
        tunnelActive = true
        Rendavia.setEventListener(object : EventListener {
            override fun onStatusChanged(status: String) {
                Log.i(TAG, "status: $status")
                sendStatus(status)                       // event-driven UI update (live while open)
                updateNotification(status)
            }

            override fun onTunRequired(vpnIP: String, prefixLen: Long, mtu: Long,
                                       serverIP: String, tunnelDNS: String) {
                Log.i(TAG, "onTunRequired: ip=$vpnIP/$prefixLen mtu=$mtu serverIP=$serverIP tunnelDNS=$tunnelDNS")
                val builder = Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(vpnIP, prefixLen.toInt())
                    .addRoute("0.0.0.0", 0)          // full-tunnel — route everything
                    .addRoute("::", 0)               // full-tunnel — route IPv6 too, so nothing leaks
                    .setMtu(mtu.toInt())
                // DNS resolves through the tunnel, using the resolver given by the Go engine.
                builder.addDnsServer(tunnelDNS)
                // Split tunneling: traffic of the user's chosen apps is routed outside this VPN.
                applySplitTunnel(builder)
                // A null result leaves tunPfd and the Go side untouched, so the engine gets no fd
                // for this request.
                val pfd = builder.establish()
                if (pfd == null) {
                    Log.e(TAG, "Builder.establish() returned null — VPN permission revoked?")
                    return
                }
                Log.i(TAG, "VPN interface established, fd=${pfd.fd}")
                // A reconnect re-establishes the TUN in the same service: hand Go the new fd first,
                // and only then close the previous one.
                val previous = tunPfd
                tunPfd = pfd
                // Go must hold the new fd before the old one is closed. Closing first would leave
                // the engine writing to a dead descriptor during a reconnect.
                Rendavia.setTunFd(pfd.fd.toLong())
                // The previous TUN is closed only after the handoff. On the first establish it is
                // null and nothing is closed.
                previous?.let { closeQuietly(it) }
                startDnsDecoy()
            }
        })
        registerNetworkCallback()
        registerScreenReceiver()

        vpnThread = thread(name = "vpn-connect") {
            // StartTunnel blocks until the tunnel ends; however it ends, the service then stops.
            Log.i(TAG, "StartTunnel…")
            try {
                Rendavia.startTunnel(profileJson)
            } catch (e: Exception) {
                Log.e(TAG, "startTunnel error: ${e.message}")
                sendStatus("error: ${e.message}")
                // Clearing the profile here means a later no-intent restart finds nothing and
                // stops instead of retrying a profile that failed.
                ProfileStore.forget(this)   // a failed profile must not be auto-restarted
            }
            Log.i(TAG, "StartTunnel returned — stopping service")
            // This runs whether startTunnel returned normally or threw, so every end of the tunnel
            // tears down the TUN, the callbacks and the decoy, unless a stop and a new start have
            // already replaced this worker: the live tunnel is then the new one's.
            synchronized(this@NorneDexService) {
                if (vpnThread === Thread.currentThread()) {
                    stopVpn()
                    stopSelf()
                }
            }
        }
    }

    @Synchronized
    private fun switchVpn(profileJson: String) {
        val running = vpnThread
        if (running == null || !running.isAlive) {
            // Nothing to switch without a live tunnel (a fresh START is the right call).
            Log.i(TAG, "switch with no tunnel running — starting instead")
            startForegroundWithNotification()
            startVpn(profileJson)
            return
        }
        // The switch runs off the calling thread. The lock is released as soon as the thread is
        // launched, so a slow switchProfile does not block stop.
        thread(name = "vpn-switch") {
            Log.i(TAG, "SwitchProfile…")
            try {
                Rendavia.switchProfile(profileJson)
            } catch (e: Exception) {
                Log.e(TAG, "switchProfile error: ${e.message}")
                sendStatus("error: ${e.message}")
            }
        }
    }

    @Synchronized
    private fun stopVpn() {
        // From here on currentStatus() reports "disconnected".
        tunnelActive = false
        stopDnsDecoy()
        unregisterNetworkCallback()
        unregisterScreenReceiver()
        Rendavia.stopTunnel()
        // Close the TUN fd after StopTunnel.
        tunPfd?.let { closeQuietly(it) }
        tunPfd = null
        vpnThread = null
    }

    override fun onRevoke() {
        // VPN permission was revoked (e.g. another VPN was activated).
        Log.i(TAG, "VPN permission revoked — stopping")
        // The profile is cleared before stopVpn, so the worker's exit and any later restart do not
        // reconnect.
        ProfileStore.forget(this)   // the user moved on: do not reconnect behind their back
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /** Broadcast the bridge status (+ optional error) to the UI — the live, event-driven signal. */
    private fun sendStatus(status: String) {
        // setPackage limits the status broadcast to this app's own receivers.
        sendBroadcast(
            Intent(STATUS_ACTION)
                .setPackage(packageName)
                .putExtra("status", status)
        )
    }

    // ── Connectivity churn: when the underlying default network changes, is lost or comes back,
    //    tell the tunnel so it can react right away.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** The non-VPN default network the tunnel currently runs on, or null. */
    @Volatile private var underlying: Network? = null

    // ── Screen on / user present → wake the tunnel: its sockets may have died while the device
    //    was idle.
    private var screenReceiver: BroadcastReceiver? = null

    // ── DNS decoy: while the tunnel is up, ordinary DNS queries go out to the underlying network's
    //    resolvers at random intervals — plain UDP/53, outside the tunnel via protect().
    private var decoyThread: Thread? = null
    /**
     * The decoy thread reads this flag while stopDnsDecoy writes it from another thread.
     */
    @Volatile private var decoyRunning = false
    /** Resolver targets: the default network's DNS servers, refreshed with every link change. */
    @Volatile private var decoyResolvers: List<InetAddress> = emptyList()

    private fun startDnsDecoy() {
        // onTunRequired fires again on every reconnect. This guard keeps a single decoy thread
        // running.
        if (decoyRunning) return
        decoyRunning = true
        decoyThread = thread(name = "dns-decoy", isDaemon = true) {
            val rng = Random()
            while (decoyRunning) {
                try {
                    // random jitter between decoy lookups
                    Thread.sleep(DECOY_MIN_MS + rng.nextInt(DECOY_SPREAD_MS).toLong())
                } catch (_: InterruptedException) {
                    return@thread
                }
                // The flag is checked again after waking, because stopDnsDecoy can clear it
                // without the interrupt arriving during the sleep.
                if (!decoyRunning) return@thread
                val resolvers = decoyResolvers
                // With no known resolvers the loop just waits for the next tick.
                // refreshDecoyResolvers or a link change may fill the list later.
                if (resolvers.isEmpty()) continue
                val resolver = resolvers[rng.nextInt(resolvers.size)]
                sendDecoyQuery(resolver, DECOY_DOMAINS[rng.nextInt(DECOY_DOMAINS.size)], rng)
            }
        }
    }

    private fun stopDnsDecoy() {
        decoyRunning = false
        decoyThread?.interrupt()
        decoyThread = null
    }

    private fun sendDecoyQuery(resolver: InetAddress, domain: String, rng: Random) {
        var sock: DatagramSocket? = null
        try {
            sock = DatagramSocket().also { protect(it) }   // protected → leaves outside the tunnel
            // The timeout bounds each decoy round to about 3 s of waiting for a reply.
            sock.soTimeout = 3000
            val query = buildDnsQuery(domain, rng)
            sock.send(DatagramPacket(query, query.size, resolver, 53))
            try {
                // 512 bytes is the classic UDP DNS message limit. A longer reply is truncated,
                // which is fine because only the send matters.
                sock.receive(DatagramPacket(ByteArray(512), 512))   // drain; any reply is fine
            } catch (_: Exception) {
                // timeouts are normal — the decoy only needs the packet OUT
            }
        } catch (e: Exception) {
            Log.d(TAG, "decoy query to ${resolver.hostAddress} failed: ${e.message}")
        } finally {
            sock?.close()
        }
    }

    /**
     * Fresh wire-format DNS query (RFC 1035): random transaction id, standard query with recursion
     * desired, one A question for [name], no additional records.
     */
    private fun buildDnsQuery(name: String, rng: Random): ByteArray {
        val out = ByteArrayOutputStream()
        // The id is 0..65535 and written big-endian. For example, 0x1234 becomes bytes 0x12, 0x34.
        val id = rng.nextInt(0x10000)
        out.write(id ushr 8); out.write(id and 0xff)
        out.write(0x01); out.write(0x00)   // flags: RD
        out.write(0x00); out.write(0x01)   // QDCOUNT 1
        out.write(0x00); out.write(0x00)   // ANCOUNT
        out.write(0x00); out.write(0x00)   // NSCOUNT
        out.write(0x00); out.write(0x00)   // ARCOUNT
        for (label in name.split(".")) {
            if (label.isEmpty()) continue
            val b = label.toByteArray(Charsets.US_ASCII)
            out.write(b.size); out.write(b)
        }
        out.write(0x00)                    // end of name
        out.write(0x00); out.write(0x01)   // QTYPE A
        out.write(0x00); out.write(0x01)   // QCLASS IN
        return out.toByteArray()
    }

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // The underlying network = the active default right now — but NOT if that already IS a
        // VPN network.
        val current = cm.activeNetwork
        // If the active network is already a VPN, it is not recorded as underlying, and underlying
        // stays null until a non-VPN default appears.
        underlying = current?.takeIf { !isVpn(cm, it) }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (isVpn(cm, network)) return   // a VPN is not underlying-network churn
                // Declare the underlying network explicitly and refresh the decoy's resolver targets.
                setUnderlyingNetworks(arrayOf(network))
                refreshDecoyResolvers(cm, network)
                val previous = underlying
                underlying = network
                // A repeated onAvailable for the same network does not call networkChanged again.
                if (previous == network) return
                if (previous == null) {
                    Log.i(TAG, "network is back — telling the tunnel")
                } else {
                    Log.i(TAG, "underlying network changed — telling the tunnel")
                }
                Rendavia.networkChanged()
            }

            override fun onLost(network: Network) {
                // Only the loss of the network we were running on matters.
                if (network != underlying) return
                Log.i(TAG, "underlying network lost — telling the tunnel")
                underlying = null
                Rendavia.networkChanged()
            }

            override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) {
                // The decoy's resolver targets follow the underlying link.
                if (network == underlying) decoyResolvers = props.dnsServers
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            // The callback is recorded only if registration succeeded. After a failure, unregister
            // does nothing and the next start tries again.
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "registerDefaultNetworkCallback failed: ${e.message}")
        }
    }

    /** Whether the network is a VPN. */
    private fun isVpn(cm: ConnectivityManager, network: Network): Boolean {
        // A network with no capabilities, for example one already gone, is treated as not a VPN.
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        // The field is cleared before unregistering, so a second stopVpn returns early even if
        // unregister throws.
        networkCallback = null
        underlying = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterNetworkCallback: ${e.message}")
        }
    }

    private fun registerScreenReceiver() {
        if (screenReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                Log.i(TAG, "screen on / user present — checking the tunnel")
                Rendavia.wake()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            // NOT_EXPORTED means only system broadcasts such as screen on reach the receiver, not
            // other apps.
            ContextCompat.registerReceiver(
                this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
            screenReceiver = receiver
        } catch (e: Exception) {
            Log.w(TAG, "screen receiver registration failed: ${e.message}")
        }
    }

    private fun unregisterScreenReceiver() {
        val receiver = screenReceiver ?: return
        screenReceiver = null
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.w(TAG, "unregisterReceiver: ${e.message}")
        }
    }

    private fun applySplitTunnel(builder: Builder) {
        // The app's own package is removed here and added once below. It never counts toward
        // "applied" and is never added twice.
        val excluded = SplitTunnelStore.bypassPackages(this) - packageName
        var applied = 0
        for (pkg in excluded) {
            try {
                builder.addDisallowedApplication(pkg)
                applied++
            } catch (_: PackageManager.NameNotFoundException) {
                // Uninstalled since the list was saved — skip instead of aborting the tunnel.
                Log.w(TAG, "split tunnel: package $pkg is gone, skipping")
            }
        }
        // Always exclude the app itself, so its own traffic leaves via the real network.
        try {
            // This excludes the app itself even when the user list is empty, so its own traffic
            // leaves via the real network.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "addDisallowedApplication($packageName) failed: ${e.message}")
        }
        Log.i(TAG, "split tunnel: $applied of ${excluded.size} chosen apps kept outside the VPN")
    }

    private fun refreshDecoyResolvers(cm: ConnectivityManager, network: Network) {
        // The underlying network's link properties hold the resolvers the decoy targets.
        decoyResolvers = try {
            cm.getLinkProperties(network)?.dnsServers ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "link properties unavailable: ${e.message}")
            emptyList()
        }
        Log.i(TAG, "DNS decoy targets (outside tunnel): ${decoyResolvers.map { it.hostAddress }}")
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(NOTIF_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(NOTIF_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notif = buildNotification(getString(R.string.status_connecting))
        // On API 34 and later, a foreground service must declare its type when it starts.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()

    private fun updateNotification(status: String) {
        // Strip any suffix after ':' (e.g. "error: …"), then localize the status.
        val label = when (status.substringBefore(":").trim()) {
            "connecting" -> getString(R.string.status_connecting)
            "connected" -> getString(R.string.status_connected)
            "reconnecting" -> getString(R.string.status_reconnecting)
            "disconnecting" -> getString(R.string.status_disconnecting)
            else -> return
        }
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(label))
        } catch (e: Exception) {
            // The notification is only a secondary status surface — treat a failed refresh as
            // best-effort instead of letting it crash the service.
            Log.w(TAG, "notification update failed: ${e.message}")
        }
    }

    companion object {
        const val ACTION_START = "dev.nornedex.START"
        const val ACTION_STOP = "dev.nornedex.STOP"
        const val ACTION_SWITCH = "dev.nornedex.SWITCH"   // switch profile under the live tunnel
        const val EXTRA_PROFILE_JSON = "profile_json"
        const val STATUS_ACTION = "dev.nornedex.STATUS"
        private const val TAG = "NorneDexService"
        private const val NOTIF_CHANNEL_ID = "nornedex"
        private const val NOTIF_ID = 1

        /** Decoy DNS cadence: a random gap of 15–45 s between lookups. */
        private const val DECOY_MIN_MS = 15_000
        private const val DECOY_SPREAD_MS = 30_000

        /** Rotation pool for decoy lookups: ordinary app domains. */
        private val DECOY_DOMAINS = listOf(
            "www.google.com", "clients3.google.com", "connectivitycheck.gstatic.com",
            "www.microsoft.com", "www.apple.com", "outlook.office365.com",
            "fonts.googleapis.com", "www.youtube.com", "api.github.com", "www.wikipedia.org",
        )

        /** True from startVpn until stopVpn — scopes [currentStatus]. */
        @Volatile private var tunnelActive = false

        fun currentStatus(): String {
            if (!tunnelActive) return "disconnected"
            // Defensive: never let a bridge hiccup take down the service.
            val s = try {
                Rendavia.tunnelStatus()
            } catch (e: Throwable) {
                Log.w(TAG, "tunnelStatus unavailable: ${e.message}")
                ""
            }
            // While tunnelActive is true, a blank or "disconnected" answer from the bridge means
            // the worker has not reported yet. It is shown as "connecting".
            return if (s.isBlank() || s == "disconnected") "connecting" else s
        }
    }
}

/** Best-effort close for the TUN fd wrapper (teardown paths must not throw). */
private fun closeQuietly(pfd: ParcelFileDescriptor) {
    // Close errors are dropped so teardown paths run to the end.
    try { pfd.close() } catch (_: Exception) { }
}
