/*
 * Lets the user choose which apps run outside the VPN by listing every launchable app together
 * with the forced-bypass packages, leaving out this app, sorted by label. A search field filters
 * the list, and the whole list is rebuilt on each edit from the current bypass set. Each switch
 * writes to SplitTunnelStore at once, and closing the dialog calls onChanged so the caller can
 * refresh.
 */
package dev.nornedex.client

import android.content.Intent
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged

/**
 * The apps kept outside the VPN (split tunnel, [SplitTunnelStore]): a switch per launchable app,
 * off = outside the VPN; the forced ones are locked outside. The service applies the choice on its
 * next start.
 */
class AppsDialog(private val activity: AppCompatActivity, private val onChanged: () -> Unit) {
    /**
     * Computed once, when the dialog is created, as package-to-label pairs. A forced package that
     * is not launchable uses its package name as the label, and map keys merge duplicates.
     */
    private val apps: List<Pair<String, String>> = run {
        val pm = activity.packageManager
        val launchable = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .associate { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        val forced = SplitTunnelStore.FORCED_BYPASS.associateWith { launchable[it] ?: it }
        (launchable + forced - activity.packageName).toList().sortedBy { it.second.lowercase() }
    }
    private val list = UiKit.column(activity)
    private val search = EditText(activity).apply {
        setHint(R.string.apps_search_hint)
        // Every edit of the search text rebuilds the list.
        doAfterTextChanged { fill() }
    }

    /**
     * The list is filled before the dialog opens. "Enable all" clears the whole bypass set, and
     * every way of closing the dialog ends in onChanged.
     */
    fun show() {
        fill()
        AlertDialog.Builder(activity)
            .setTitle(R.string.apps_title)
            .setView(UiKit.column(activity, search, ScrollView(activity).apply { addView(list) }).apply {
                setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), 0)
            })
            .setNeutralButton(R.string.apps_enable_all) { _, _ -> SplitTunnelStore.clearBypass(activity) }
            .setOnDismissListener { onChanged() }
            .show()
    }

    private fun fill() {
        val query = search.text.toString().trim()
        val bypass = SplitTunnelStore.load(activity).packages
        list.removeAllViews()
        // Case-insensitive match on label or package name. An empty query matches everything,
        // because every string contains "".
        val shown = apps.filter { (pkg, label) -> label.contains(query, true) || pkg.contains(query, true) }
        if (shown.isEmpty()) list.addView(UiKit.text(activity, activity.getString(R.string.apps_nothing_found), secondary = true))
        for ((pkg, label) in shown) {
            val forced = SplitTunnelStore.isForced(pkg)
            list.addView(SwitchCompat(activity).apply {
                text = if (forced) activity.getString(R.string.apps_forced_row, label) else label
                setTextColor(activity.getColor(R.color.text_primary))
                tag = pkg
                // Checked means the app goes through the VPN, so forced apps are always shown
                // unchecked.
                isChecked = !forced && pkg !in bypass
                // For a normal app, turning the switch off adds it to the bypass set and turning
                // it on removes it. A forced app that is switched on is turned back off, which
                // calls this listener again with off and does nothing.
                setOnCheckedChangeListener { view, on ->
                    if (!forced) SplitTunnelStore.setBypass(activity, pkg, !on)
                    else if (on) {
                        view.isChecked = false
                        Toast.makeText(activity, R.string.apps_locked, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
}
