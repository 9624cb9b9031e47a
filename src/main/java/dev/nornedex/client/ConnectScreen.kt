/*
 * Shows the Connect tab with a status chip, a hint, the connect toggle, and rows for the server,
 * the protocol and the split-tunnel apps. It holds the engine status pushed in through
 * setEngineStatus and the profiles loaded from AccountController. render rebuilds every view from
 * these, from the account state and from SplitTunnelStore. onShow loads the profiles and
 * subscribes to account changes, and onHide unsubscribes. Picking a server or protocol reloads the
 * profiles and, while the tunnel is up, calls onReconnect so it moves to the new choice.
 */
package dev.nornedex.client

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Section keys compared as plain strings. Keep all three distinct.
 */
private const val SECTION_PRIVATE = "private"

private const val SECTION_WHITELIST = "whitelist"

private const val SECTION_STANDARD = "standard"

/** The kind of an engine status: the text before the first colon ("error: timeout" → "error"). */
internal fun statusKind(status: String): String = status.substringBefore(":").trim().lowercase()

/**
 * The Connect tab: the status, the toggle, the server and protocol choice, and the apps kept
 * outside the VPN.
 */
class ConnectScreen(
    private val activity: AppCompatActivity,
    private val onToggle: () -> Unit,
    private val onReconnect: () -> Unit,
) : Screen {
    // Read as "disconnected" until the first setEngineStatus call.
    private var status = "disconnected"
    private var profiles: List<ServerProfile> = emptyList()
    // The remover returned by AccountController.observe, kept between onShow and onHide.
    private var unobserve: (() -> Unit)? = null

    private val chip = UiKit.text(activity).apply {
        id = R.id.status_chip
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setPadding(UiKit.dp(activity, 12), UiKit.dp(activity, 6), UiKit.dp(activity, 12), UiKit.dp(activity, 6))
    }
    private val hint = UiKit.text(activity, secondary = true).apply { id = R.id.connection_hint_label }
    private val button = UiKit.button(activity, R.string.action_connect) { onToggle() }.apply { id = R.id.connect_button }
    private val error = UiKit.text(activity).apply { setTextColor(activity.getColor(R.color.red_500)) }
    private val serverValue = UiKit.text(activity)
    private val protocolValue = UiKit.text(activity)
    private val appsValue = UiKit.text(activity, secondary = true)

    // A new AppsDialog is created on each tap. Its dismissal re-renders, so the count of bypassed
    // apps updates.
    override val root: View = UiKit.page(
        activity,
        chip, hint, button, error,
        row(R.string.connect_server_label, serverValue) { pickServer() },
        row(R.string.connect_protocol_label, protocolValue) { pickProtocol() },
        row(R.string.apps_title, appsValue) { AppsDialog(activity) { render() }.show() },
    ).apply { id = R.id.root_scroll }

    // A tappable card with a small secondary label above the value view, spaced 12 dp below the
    // previous view.
    private fun row(label: Int, value: View, onClick: () -> Unit): View =
        UiKit.column(activity, UiKit.text(activity, activity.getString(label), 13f, secondary = true), value).apply {
            setBackgroundColor(activity.getColor(R.color.surface))
            setPadding(UiKit.dp(activity, 14), UiKit.dp(activity, 8), UiKit.dp(activity, 14), UiKit.dp(activity, 8))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = UiKit.dp(activity, 12) }
            setOnClickListener { onClick() }
        }

    override fun onShow() {
        reload()
        unobserve = AccountController.observe { render() }
    }

    override fun onHide() {
        unobserve?.invoke()
        unobserve = null
    }

    fun setEngineStatus(status: String) {
        this.status = status
        render()
    }

    // Counts connecting, connected and reconnecting as up, and disconnecting and error as down.
    // For example, "connected: vless" has kind "connected".
    private fun tunnelUp() = statusKind(status) in setOf("connecting", "connected", "reconnecting")

    private fun active(): ServerProfile? = profiles.firstOrNull { it.active }

    private fun reload() {
        AccountController.profiles(onOk = { profiles = it; render() }, onErr = ::showError)
    }

    private fun showError(message: String) {
        error.text = message
    }

    // Rebuilt in full on each status change, profile load, account change and apps-dialog close.
    private fun render() {
        val kind = statusKind(status)
        chip.text = UiKit.statusLabel(activity, status)
        // Any kind not listed, including "disconnected", gets the disconnected chip.
        chip.setBackgroundResource(
            when (kind) {
                "connected" -> R.drawable.chip_connected
                "connecting", "reconnecting", "disconnecting" -> R.drawable.chip_connecting
                "error" -> R.drawable.chip_error
                else -> R.drawable.chip_disconnected
            },
        )
        val account = AccountController.state
        // Engine states take precedence. Only in an idle or unknown state are the account checks
        // used, in order: trial over, then no subscription, then no active profile, then ready.
        // For example, subscription "none" with trialUsed true gives the trial-over hint.
        hint.setText(
            when (kind) {
                "connected" -> R.string.connection_hint_connected
                "connecting" -> R.string.connection_hint_connecting
                "reconnecting" -> R.string.connection_hint_reconnecting
                "disconnecting" -> R.string.connection_hint_busy
                "error" -> R.string.connection_hint_error
                else -> when {
                    !account.hasActiveSubscription && account.trialUsed -> R.string.connection_hint_trial_over
                    !account.hasActiveSubscription -> R.string.connection_hint_need_subscription
                    active() == null -> R.string.connection_hint_no_profile
                    else -> R.string.connection_hint_ready
                }
            },
        )
        // The button is disabled only while disconnecting, and then it reads "wait".
        button.isEnabled = kind != "disconnecting"
        button.setText(
            when {
                kind == "disconnecting" -> R.string.action_wait
                tunnelUp() -> R.string.action_disconnect
                else -> R.string.action_connect
            },
        )

        val server = active()
        // Emoji, name and location, with a fallback when the location is blank. With no active
        // profile the row asks the user to pick a server.
        serverValue.text = server?.let { "${it.emoji} ${it.name} · ${it.location.ifBlank { activity.getString(R.string.connect_location_fallback) }}" }
            ?: activity.getString(R.string.connect_pick_server)
        // When selectedProtocol matches none of the server's options, as with "auto", the row
        // shows the auto label instead.
        val chosen = server?.protocols?.firstOrNull { it.protocol == server.selectedProtocol }
        protocolValue.text = chosen?.let(::protocolLabel) ?: autoLabel()
        appsValue.text = activity.getString(R.string.apps_summary, SplitTunnelStore.load(activity).packages.size)
    }

    private fun protocolLabel(option: ProtocolOption) = "${option.name} · ${option.hint}"

    private fun autoLabel() = "Auto: ${AccountController.autoProtocolName()} · ${AccountController.autoProtocolHint()}"

    /** A pick-one list: rows with no action are section headers. */
    private fun pick(title: Int, rows: List<Pair<String, (() -> Unit)?>>) {
        // Built with create() rather than show() so the row click handlers can dismiss this dialog
        // before running their action.
        val dialog = AlertDialog.Builder(activity).setTitle(title).create()
        val list = UiKit.column(activity).apply { setPadding(UiKit.dp(activity, 24), 0, UiKit.dp(activity, 24), 0) }
        for ((label, action) in rows) {
            list.addView(
                if (action == null) UiKit.text(activity, label, 13f, secondary = true)
                else UiKit.text(activity, label, 17f).apply {
                    setOnClickListener {
                        dialog.dismiss()
                        action()
                    }
                },
            )
        }
        dialog.setView(ScrollView(activity).apply { addView(list) })
        dialog.show()
    }

    /** After a choice: reload, and move a live tunnel over to it. */
    private fun chosen() {
        // The choice is compared with the status at the moment it is made: only a tunnel that is
        // up is asked to reconnect.
        reload()
        if (tunnelUp()) onReconnect()
    }

    private fun pickServer() {
        // Sections are listed in this fixed order. A profile whose section is none of the three
        // does not appear in the picker.
        val sections = listOf(
            SECTION_PRIVATE to R.string.connect_section_private,
            SECTION_WHITELIST to R.string.connect_section_whitelist,
            SECTION_STANDARD to R.string.connect_section_standard,
        )
        val rows = mutableListOf<Pair<String, (() -> Unit)?>>()
        for ((section, label) in sections) {
            val servers = profiles.filter { it.section == section }
            // An empty section gets no header.
            if (servers.isEmpty()) continue
            rows += activity.getString(label) to null
            for (s in servers) {
                rows += "${s.emoji} ${s.name}" to {
                    AccountController.selectProfile(s.id, onOk = ::chosen, onErr = ::showError)
                }
            }
        }
        pick(R.string.connect_pick_server, rows)
    }

    private fun pickProtocol() {
        // With no active server the user is sent to the server picker instead.
        val server = active() ?: return pickServer()
        val select = { protocol: String ->
            AccountController.selectProtocol(server.id, protocol, onOk = ::chosen, onErr = ::showError)
        }
        // "auto" is always the first choice, ahead of the server's own protocols.
        val rows = mutableListOf<Pair<String, (() -> Unit)?>>(
            autoLabel() to { select("auto") },
        )
        server.protocols.forEach { rows += protocolLabel(it) to { select(it.protocol) } }
        pick(R.string.connect_pick_protocol, rows)
    }
}
