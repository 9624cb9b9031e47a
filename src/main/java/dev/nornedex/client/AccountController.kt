package dev.nornedex.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import kotlin.concurrent.thread
import rendavia.AccountListener
import rendavia.Rendavia

/**
 * The single in-process owner of the account state.
 *
 * It wires the Go core's account listener, keeps the latest published
 * snapshot, relays mutations back to the core, and hands fresh snapshots
 * to whoever is observing.
 */
object AccountController : AccountListener {
    private const val TAG = "AccountController"

    private val main = Handler(Looper.getMainLooper())
    private var started = false
    private val listeners = mutableListOf<(AccountState) -> Unit>()

    /** The currently published snapshot. Starting until the core speaks. */
    @Volatile
    var state: AccountState = AccountState.starting()
        private set

    // -- lifecycle ---------------------------------------------------

    /**
     * Wire the account into the core the first time the process needs it.
     * Does nothing once started.
     */
    fun start(context: Context) {
        // The flag is set before any wiring, so a start() re-entered during setup returns early.
        if (started) return
        started = true

        // The data directory is handed to the core before any other account call.
        Rendavia.setAppDataDir(context.filesDir.absolutePath)
        val androidId: String? =
            try {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
            } catch (error: Exception) {
                Log.w(TAG, "ANDROID_ID unavailable: ${error.message}")
                ""
            }
        // A null or blank id, including the empty result of a failed lookup, skips the fingerprint
        // entirely.
        if (!androidId.isNullOrBlank()) {
            Rendavia.setDeviceFingerprint(androidId)
        }
        // Install the captcha resolver before the account starts.
        CaptchaBridge.install(context)
        // The listener is registered before startAccount(), so the first state the core publishes
        // is not lost.
        Rendavia.setAccountListener(this)

        try {
            Rendavia.startAccount()
        } catch (error: Exception) {
            // Surface the failure instead of staying in the starting state.
            Log.e(TAG, "startAccount failed: ${error.message}")
            // Clearing the flag makes retry() run start() again rather than resync() against a
            // core that never started.
            started = false
            publish(
                AccountState.localFailure(
                    context.getString(R.string.account_local_failure),
                    context.getString(R.string.account_local_failure_hint),
                ),
            )
        }
    }

    /** Resync when already started, otherwise start. */
    fun retry(context: Context) {
        if (started) resync() else start(context)
    }

    // -- observation -------------------------------------------------

    /** Subscribe to snapshots. Delivered immediately, then on change. */
    fun observe(onChange: (AccountState) -> Unit): () -> Unit {
        listeners += onChange
        // The first snapshot is delivered synchronously on the caller's thread. Later ones arrive
        // from the main looper.
        onChange(state)
        // Removal goes by equality and drops only the first match. A callback added twice needs
        // two unsubscribes.
        return { listeners -= onChange }
    }

    /** Called by the bridge with a new account state JSON. */
    override fun onStateChanged(stateJSON: String) {
        // Parsing happens on the bridge's thread. Only the assignment and delivery hop to the main
        // thread.
        publish(AccountState.parse(stateJSON))
    }

    private fun publish(next: AccountState) {
        // The bridge may call from whatever thread poked the bridge.
        main.post {
            // Posts run in FIFO order, so the last publish wins, and state always matches what
            // listeners were last given.
            state = next
            // A listener may unsubscribe (or replace itself) from inside
            // its own callback. Mutating `listeners` mid-forEach raises
            // ConcurrentModificationException, so iterate a snapshot.
            listeners.toList().forEach { it(next) }
        }
    }

    // -- fire-and-forget mutations -----------------------------------

    fun resync() = Rendavia.resync()

    /** Cancel pending work in the core. */
    fun cancelPending() = Rendavia.cancelPending()

    // -- request/response calls (each hops off the main thread) ------

    /** The active profile JSON, or null when the core returns none. */
    fun activeProfile(onResult: (String?) -> Unit, onError: (String) -> Unit) =
        call({ Rendavia.activeProfileJSON().ifBlank { null } }, onResult, onError)

    fun profiles(onOk: (List<ServerProfile>) -> Unit, onErr: (String) -> Unit) =
        call({ ServerProfile.parseList(Rendavia.profilesJSON()) }, onOk, onErr)

    /** Select a server profile by id. */
    fun selectProfile(id: String, onOk: () -> Unit, onErr: (String) -> Unit) =
        call({ Rendavia.selectProfile(id) }, { onOk() }, onErr)

    /** Select a protocol for one server profile. */
    fun selectProtocol(
        id: String,
        protocol: String,
        onOk: () -> Unit,
        onErr: (String) -> Unit,
    ) = call({ Rendavia.selectProtocol(id, protocol) }, { onOk() }, onErr)

    /** Name of the protocol Auto starts with; "Auto" when the core gives none. */
    fun autoProtocolName(): String =
        Rendavia.autoProtocolName().ifBlank { "Auto" }

    /** The hint line shown for Auto. */
    fun autoProtocolHint(): String = Rendavia.autoProtocolHint()

    fun plans(onOk: (List<Plan>) -> Unit, onErr: (String) -> Unit) =
        call({ Plan.parseList(Rendavia.plansJSON()) }, onOk, onErr)

    /** Purchase a plan and deliver the resulting invoice. */
    fun purchase(planId: String, onOk: (Invoice) -> Unit, onErr: (String) -> Unit) =
        call({ Invoice.parse(Rendavia.purchase(planId)) }, onOk, onErr)

    /** Wait for a payment and deliver its result. */
    fun awaitPayment(paymentId: String, onOk: (Payment) -> Unit, onErr: (String) -> Unit) =
        call({ Payment.parse(Rendavia.awaitPayment(paymentId)) }, onOk, onErr)

    /** Current account details. */
    fun me(onOk: (Me) -> Unit, onErr: (String) -> Unit) =
        call({ Me.parse(Rendavia.meJSON()) }, onOk, onErr)

    /** Account usage stats. */
    fun stats(onOk: (UsageStats) -> Unit, onErr: (String) -> Unit) =
        call({ UsageStats.parse(Rendavia.statsJSON()) }, onOk, onErr)

    /** Latest published client release for the platform, or null when none. */
    fun clientLatest(
        platform: String,
        onOk: (ClientLatest?) -> Unit,
        onErr: (String) -> Unit,
    ) = call({
        // A blank reply becomes null and is never parsed.
        Rendavia.clientLatestJSON(platform).ifBlank { null }?.let(ClientLatest::parse)
    }, onOk, onErr)

    /** Start Telegram linking and deliver the link. */
    fun beginTelegramLink(onOk: (String) -> Unit, onErr: (String) -> Unit) =
        call({ Rendavia.beginTelegramLink() }, onOk, onErr)

    /** Wait until Telegram linking has completed. */
    fun awaitTelegramLink(onOk: () -> Unit, onErr: (String) -> Unit) =
        call({ Rendavia.awaitTelegramLink() }, { onOk() }, onErr)

    /** Claim this device with a sign-in code. */
    fun claimDevice(code: String, onOk: () -> Unit, onErr: (String) -> Unit) =
        call({ Rendavia.claimDevice(code) }, { onOk() }, onErr)

    /** Redeem a promo code. */
    fun redeemPromo(
        code: String,
        onOk: (PromoResult) -> Unit,
        onErr: (String) -> Unit,
    ) = call({ PromoResult.parse(Rendavia.redeemPromo(code)) }, onOk, onErr)

    /** Referral state, or null when the account has none. */
    fun referral(
        onOk: (Referral?) -> Unit,
        onErr: (String) -> Unit,
    ) = call({
        // Likewise, blank JSON means no referral, not a parse error.
        Rendavia.referralJSON().ifBlank { null }?.let(Referral::parse)
    }, onOk, onErr)

    /** Reset this device in the core. */
    fun resetDevice(onOk: () -> Unit, onErr: (String) -> Unit) =
        call({ Rendavia.resetDevice() }, { onOk() }, onErr)

    /** Runs [work] on a daemon thread and delivers the outcome on the main thread. */
    private fun <T> call(
        work: () -> T,
        onOk: (T) -> Unit,
        onErr: (String) -> Unit,
    ) {
        // A daemon thread per call keeps a long wait, such as awaitPayment or awaitTelegramLink,
        // from holding the process open. Both callbacks are always posted to the main looper.
        thread(isDaemon = true) {
            try {
                val result = work()
                // onOk runs on the main thread even when the result is null, as in activeProfile,
                // clientLatest and referral.
                main.post { onOk(result) }
            } catch (error: Exception) {
                // An exception without a message still reaches onErr, with a fixed fallback text.
                val message = error.message ?: "Что-то пошло не так"
                main.post { onErr(message) }
            }
        }
    }
}
