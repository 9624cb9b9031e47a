/*
 * Shows the Traffic tab: the live engine status and usage statistics, with formatBytes turning
 * byte counts into readable sizes. Statistics load whenever the tab is shown, and again when a new
 * status arrives while the page is attached to a window.
 */
package dev.nornedex.client

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/** A byte count as people read it: "512 Б", "1.5 КБ", "2.0 МБ", "3.1 ГБ". */
internal fun formatBytes(bytes: Long): String {
    // Values below 1 KiB are shown as whole bytes.
    if (bytes < 1024) return "$bytes Б"
    val units = listOf("КБ", "МБ", "ГБ", "ТБ")
    // Divides by 1024 until the value drops below 1024 or the units run out. For example, 1536
    // gives 1.5 КБ, and anything past terabytes stays in ТБ.
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.ROOT keeps a dot as the decimal separator in every locale.
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/** The Traffic tab: usage stats and the live status, which [status] gives. */
class TrafficScreen(private val activity: AppCompatActivity, private val status: () -> String) : Screen {
    private var shownStatus = ""
    private val live = UiKit.text(activity)
    private val stats = UiKit.text(activity)

    override val root: View = UiKit.page(
        activity,
        UiKit.title(activity, activity.getString(R.string.traffic_title)),
        live, stats,
        UiKit.text(activity, activity.getString(R.string.stats_footnote), 13f, secondary = true),
    )

    override fun onShow() = show(status(), reload = true)

    /**
     * Statistics reload only when the status text changes and the page is attached. A repeated
     * status only refreshes the label.
     */
    fun setEngineStatus(status: String) = show(status, reload = status != shownStatus && root.isAttachedToWindow)

    private fun show(status: String, reload: Boolean) {
        live.text = UiKit.statusLabel(activity, status)
        // Remembered so setEngineStatus can tell a new status from a repeated one.
        shownStatus = status
        if (reload) load()
    }

    private fun load() {
        stats.text = activity.getString(R.string.stats_loading)
        // The monthly line is left out when monthBytes is null.
        AccountController.stats(onErr = { stats.text = it }, onOk = { s ->
            stats.text = listOfNotNull(
                activity.getString(R.string.stats_in, formatBytes(s.bytesIn)),
                activity.getString(R.string.stats_out, formatBytes(s.bytesOut)),
                activity.getString(R.string.stats_total, formatBytes(s.total)),
                activity.getString(R.string.stats_sessions, s.sessions),
                s.monthBytes?.let { activity.getString(R.string.stats_month, formatBytes(it)) },
            ).joinToString("\n")
        })
    }
}
