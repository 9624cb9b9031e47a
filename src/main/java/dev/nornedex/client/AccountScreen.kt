/*
 * Builds the Account tab as one scrolling page and wires each button to an AccountController call
 * whose onOk and onErr callbacks write straight into the tab's own text views. onShow hides the
 * transient buttons and reloads the account summary and the referral block, and later actions
 * reuse the same loaders. A successful device claim refreshes both, and a confirmed reset runs
 * onShow again. isNewerVersion compares dotted version strings for the update check.
 */
package dev.nornedex.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Whether [latest] is a newer version than [current] ("0.9.13" > "0.9.12"; "1.0" = "1.0.0"). */
internal fun isNewerVersion(latest: String, current: String): Boolean {
    // Each dot-separated part becomes a number, and a part that is not a plain integer counts as
    // 0, so "1.2-beta" reads as [1, 0].
    val a = latest.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val b = current.trim().split('.').map { it.toIntOrNull() ?: 0 }
    // The shorter list is padded with zeros, so "1.0" against "1.0.0" compares [1,0,0] with
    // [1,0,0]. For "0.9.13" against "0.9.12" the first difference is at index 2, where 13 - 12 =
    // 1, giving true.
    for (i in 0 until maxOf(a.size, b.size)) {
        val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    // Every part is equal, so the versions are the same and the result is not newer.
    return false
}

/**
 * The Account tab: Telegram link, claiming this device with a code, promo codes, referral, reset,
 * and the app's version with the update check.
 */
class AccountScreen(private val activity: AppCompatActivity) : Screen {
    /**
     * Formats a string resource with optional arguments, using the activity's current resources.
     */
    private fun str(id: Int, vararg args: Any): String = activity.getString(id, *args)

    private val tgStatus = UiKit.title(activity)
    private val tgNote = UiKit.text(activity, secondary = true)
    private val tgLink = UiKit.button(activity, R.string.account_login_telegram) { linkTelegram() }
    /**
     * Shown only while linkTelegram waits for the link to finish, and hidden again by onShow and
     * by both await callbacks.
     */
    private val tgCancel = UiKit.button(activity, R.string.account_cancel) { AccountController.cancelPending() }

    private val claimCode = EditText(activity).apply { setHint(R.string.account_claim_hint) }
    private val claimResult = UiKit.text(activity, secondary = true)

    private val promoCode = EditText(activity).apply { setHint(R.string.account_promo_hint) }
    private val promoResult = UiKit.text(activity, secondary = true)

    private val referral = UiKit.column(activity)
    private val resetResult = UiKit.text(activity, secondary = true)

    private val updateResult = UiKit.text(activity, secondary = true)
    /**
     * Starts with an empty click action and stays hidden. checkUpdates sets its real target and
     * shows it only when a newer version is found.
     */
    private val updateOpen = UiKit.button(activity, R.string.update_open_browser) {}

    /**
     * The order here is the on-screen order, and the referral column is filled later by
     * loadReferral.
     */
    override val root: View = UiKit.page(
        activity,
        tgStatus, tgNote, tgLink, tgCancel,
        UiKit.title(activity, str(R.string.account_claim_title)), claimCode,
        UiKit.button(activity, R.string.account_claim_connect) { claim() }, claimResult,
        UiKit.title(activity, str(R.string.account_promo_title)), promoCode,
        UiKit.button(activity, R.string.account_promo_activate) { redeem() }, promoResult,
        referral,
        UiKit.button(activity, R.string.account_reset) { confirmReset() },
        UiKit.text(activity, str(R.string.account_reset_note), 13f, secondary = true), resetResult,
        UiKit.text(activity, str(R.string.account_version, BuildConfig.VERSION_NAME)),
        UiKit.button(activity, R.string.account_check_updates) { checkUpdates() }, updateResult, updateOpen,
    )

    /**
     * Runs every time the tab appears, so a cancel button or update link left over from an earlier
     * visit is hidden before the data reloads.
     */
    override fun onShow() {
        tgCancel.visibility = View.GONE
        updateOpen.visibility = View.GONE
        loadMe()
        loadReferral()
    }

    // ---- Telegram ------------------------------------------------------------------------------

    private fun loadMe() {
        // A failure shows only in the note. On success the status picks one of three texts:
        // unlinked, linked without a name, or linked with the display name of the first identity
        // whose provider is "telegram". The link button hides once linked.
        AccountController.me(onErr = { tgNote.text = it }, onOk = { me ->
            val name = me.identities.firstOrNull { it.provider == "telegram" }?.displayName.orEmpty()
            tgStatus.text = when {
                !me.telegramLinked -> str(R.string.account_tg_unlinked)
                name.isBlank() -> str(R.string.account_tg_linked)
                else -> str(R.string.account_tg_linked_named, name)
            }
            tgNote.text = str(if (me.telegramLinked) R.string.account_tg_linked_note else R.string.account_tg_unlinked_note)
            tgLink.visibility = if (me.telegramLinked) View.GONE else View.VISIBLE
        })
    }

    /**
     * Shows a fetching note, opens the link, then waits for the link to complete while the cancel
     * button is visible. Success reloads the account, and any failure of the wait shows the
     * timeout text whatever its message was.
     */
    private fun linkTelegram() {
        tgNote.text = str(R.string.account_linking_fetching)
        AccountController.beginTelegramLink(onErr = { tgNote.text = it }, onOk = { link ->
            UiKit.openLink(activity, link)
            tgNote.text = str(R.string.account_linking_await)
            tgCancel.visibility = View.VISIBLE
            AccountController.awaitTelegramLink(
                onOk = { tgCancel.visibility = View.GONE; loadMe() },
                onErr = { tgCancel.visibility = View.GONE; tgNote.text = str(R.string.account_linking_timeout) },
            )
        })
    }

    // ---- codes ---------------------------------------------------------------------------------

    private fun claim() {
        // A blank or all-whitespace code does nothing and shows no message.
        val code = claimCode.text.toString().trim()
        if (code.isEmpty()) return
        // Claiming the device can change both the linked identities and the referral, so both are
        // reloaded on success.
        AccountController.claimDevice(code, onErr = { claimResult.text = it }, onOk = {
            claimResult.text = str(R.string.account_claim_ok)
            loadMe()
            loadReferral()
        })
    }

    private fun redeem() {
        val code = promoCode.text.toString().trim()
        if (code.isEmpty()) return
        // Shown before the request is sent and replaced by either the error or the result.
        promoResult.text = str(R.string.account_promo_activating)
        // The title line is always present, and each further line appears only when its field is
        // set. For example, addedDays 30, discount 0, blank until and replaced false give two
        // lines.
        AccountController.redeemPromo(code, onErr = { promoResult.text = it }, onOk = { r ->
            promoResult.text = listOfNotNull(
                str(R.string.account_promo_ok_title),
                if (r.addedDays > 0) str(R.string.account_promo_ok_days, r.addedDays) else null,
                if (r.discountPercent > 0) str(R.string.account_promo_ok_discount, r.discountPercent) else null,
                if (r.until.isNotBlank()) str(R.string.account_promo_ok_until, UiKit.date(r.until)) else null,
                if (r.replacedDiscount) str(R.string.account_promo_ok_replaced) else null,
            ).joinToString("\n")
        })
    }

    // ---- referral ------------------------------------------------------------------------------

    private fun loadReferral() {
        // The old block is cleared as soon as loading starts. On success it is cleared again, so
        // each successful result replaces whatever earlier callbacks added.
        referral.removeAllViews()
        AccountController.referral(onErr = { referral.addView(UiKit.text(activity, it)) }, onOk = { r ->
            referral.removeAllViews()
            if (r == null) {
                // A null result means there is no referral to show, so only the note is added and
                // the callback returns early.
                referral.addView(UiKit.text(activity, str(R.string.account_referral_nothing), secondary = true))
                return@referral
            }
            referral.addView(UiKit.title(activity, str(R.string.account_referral_title)))
            referral.addView(UiKit.text(activity, r.link))
            referral.addView(UiKit.text(activity, str(R.string.account_referral_stats, r.invited, r.paid, r.ratePercent, r.earnedHours.toInt())))
            for (reward in r.rewards) {
                // Each reward shows its grant date. Revoked ones show only that date, and the
                // others also show the bonus hours cut to whole hours.
                val date = UiKit.date(reward.grantedAt)
                referral.addView(UiKit.text(activity, if (reward.revoked) str(R.string.account_referral_revoked, date)
                else str(R.string.account_referral_reward, date, reward.bonusHours.toInt()), 13f, secondary = true))
            }
            referral.addView(UiKit.button(activity, R.string.account_referral_copy) {
                // The clipboard service lookup may return null, and then no clip is set.
                activity.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(str(R.string.account_referral_title), r.link))
                Toast.makeText(activity, R.string.account_referral_copied, Toast.LENGTH_SHORT).show()
            })
            referral.addView(UiKit.button(activity, R.string.account_referral_share) {
                // A plain-text send intent wrapped in a chooser, so the user picks the target app.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, str(R.string.account_referral_share_text, r.link))
                activity.startActivity(Intent.createChooser(send, str(R.string.account_referral_share_title)))
            })
            referral.addView(UiKit.text(activity, str(R.string.account_referral_note), 13f, secondary = true))
        })
    }

    // ---- reset, updates ------------------------------------------------------------------------

    private fun confirmReset() {
        // Only the positive button resets. After a successful reset onShow reloads the whole tab,
        // and the negative button just closes the dialog.
        AlertDialog.Builder(activity)
            .setMessage(R.string.account_reset_note)
            .setPositiveButton(R.string.account_reset_confirm) { _, _ ->
                AccountController.resetDevice(onErr = { resetResult.text = it }, onOk = {
                    resetResult.text = str(R.string.account_reset_done)
                    onShow()
                })
            }
            .setNegativeButton(R.string.account_cancel, null)
            .show()
    }

    /**
     * The status text and the hidden open button are reset before each check, so an earlier result
     * does not linger.
     */
    private fun checkUpdates() {
        updateResult.text = str(R.string.account_checking)
        updateOpen.visibility = View.GONE
        AccountController.clientLatest("android", onErr = { updateResult.text = it }, onOk = { latest ->
            if (latest == null || latest.version.isBlank()) {
                // A null answer or a blank version counts as no information, not as up to date.
                updateResult.text = str(R.string.update_no_info)
            } else if (!isNewerVersion(latest.version, BuildConfig.VERSION_NAME)) {
                updateResult.text = str(R.string.account_up_to_date)
            } else {
                // For example, latest "0.9.13" against a build of "0.9.12" lands here.
                updateResult.text = str(R.string.account_update_available, latest.version)
                updateOpen.visibility = View.VISIBLE
                // The listener is replaced on every successful check, so the button opens the
                // download URL from the latest answer.
                updateOpen.setOnClickListener { UiKit.openLink(activity, latest.downloadUrl) }
            }
        })
    }
}
