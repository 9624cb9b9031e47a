package dev.nornedex.client

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Helpers that the screens share: sizes, the few view kinds they are built from, links, dates. */
object UiKit {
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    fun text(ctx: Context, value: CharSequence = "", size: Float = 15f, secondary: Boolean = false): TextView =
        TextView(ctx).apply {
            text = value
            textSize = size
            setTextColor(ctx.getColor(if (secondary) R.color.text_secondary else R.color.text_primary))
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
        }

    fun title(ctx: Context, value: CharSequence = ""): TextView =
        text(ctx, value, 20f).apply { setTypeface(typeface, Typeface.BOLD) }

    fun button(ctx: Context, label: Int, onClick: () -> Unit): MaterialButton =
        MaterialButton(ctx).apply {
            setText(label)
            setOnClickListener { onClick() }
        }

    /** A vertical page of [views] that scrolls. */
    fun page(ctx: Context, vararg views: View): ScrollView =
        ScrollView(ctx).apply {
            addView(column(ctx, *views).apply { setPadding(dp(ctx, 20), dp(ctx, 16), dp(ctx, 20), dp(ctx, 16)) })
        }

    fun column(ctx: Context, vararg views: View): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            views.forEach { addView(it) }
        }

    /** The localized label of an engine status ("error: …" keeps its detail). */
    fun statusLabel(ctx: Context, status: String): String = when (statusKind(status)) {
        "connected" -> ctx.getString(R.string.status_connected)
        "connecting" -> ctx.getString(R.string.status_connecting)
        "reconnecting" -> ctx.getString(R.string.status_reconnecting)
        "disconnecting" -> ctx.getString(R.string.status_disconnecting)
        "error" -> ctx.getString(R.string.status_error, status.substringAfter(":").trim())
        else -> ctx.getString(R.string.status_disconnected)
    }

    /** Opens [url] in a browser; false when nothing on the device can open it. */
    fun openLink(activity: Activity, url: String): Boolean =
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }

    /** An ISO date ("2027-01-15") as the app shows it ("15.01.2027"); other text as it is. */
    fun date(iso: String): String =
        runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(iso)
}
