package dev.nornedex.client

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

/**
 * Stands in front of the app's [content] until the account is ready: a loading text while the
 * core starts, the problem with a retry button when it fails, the content once ready.
 */
class StartupGate(private val activity: Activity, private val content: View) {
    private val title = UiKit.title(activity).apply { gravity = Gravity.CENTER }
    private val hint = UiKit.text(activity, secondary = true).apply { gravity = Gravity.CENTER }
    private val retry = UiKit.button(activity, R.string.gate_retry) {
        AccountController.retry(activity.applicationContext)
    }
    private val panel = UiKit.column(activity, title, hint, retry).apply {
        gravity = Gravity.CENTER
        val pad = UiKit.dp(activity, 32)
        setPadding(pad, pad, pad, pad)
    }

    val root = FrameLayout(activity).apply {
        addView(content)
        addView(panel)
    }

    fun apply(state: AccountState) {
        val problem = state.phase == "problem"
        content.visibility = if (state.phase == "ready") View.VISIBLE else View.GONE
        panel.visibility = if (state.phase == "ready") View.GONE else View.VISIBLE
        retry.visibility = if (problem) View.VISIBLE else View.GONE
        title.text = if (problem) state.problemSummary.ifBlank { activity.getString(R.string.gate_problem_summary_fallback) }
        else activity.getString(R.string.gate_loading_title)
        hint.text = if (problem) state.problemHint.ifBlank { activity.getString(R.string.gate_problem_hint_fallback) }
        else activity.getString(R.string.gate_loading_hint)
    }
}
