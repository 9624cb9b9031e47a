/*
 * Drives the Account tab of MainActivity under Robolectric. Each test opens the app on that tab
 * and taps controls found by their label. It then waits for the result on the window or on the
 * intents the activity started. EngineShadow and Server calls set up the engine and server side of
 * each case before the tap: a Telegram link, a claim code, promo codes, referral joins or a
 * release. The helpers str, field and opened all read from the live activity, so they work only
 * after open() has set it.
 */
package dev.nornedex.client

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.EngineShadow
import standin.Server

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var activity: MainActivity
    /**
     * root is a getter, so every use reads the decor view of the activity that is current at that
     * moment.
     */
    private val root get() = activity.window.decorView
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    /**
     * Takes the first shown EditText whose hint equals the resolved string; first throws
     * NoSuchElementException when none matches, which fails the test.
     */
    private fun field(hint: Int) = shown(root).filterIsInstance<EditText>().first { it.hint == str(hint) }

    /**
     * Waits until the activity has started another activity and returns that intent.
     * nextStartedActivity removes the intent it returns, so each call sees the next started one.
     * The lateinit is assigned inside the condition before it turns true, so it is set when the
     * wait ends.
     */
    private fun opened(): Intent {
        lateinit var intent: Intent
        idleUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent
    }

    /**
     * Runs before every test and waits until both the unlinked Telegram text and the referral
     * title are shown, so each test begins with both sections rendered.
     */
    @Before
    fun open() {
        activity = openApp()
        selectTab(activity, R.id.nav_account)
        idleUntil { hasText(root, str(R.string.account_tg_unlinked)) && hasText(root, str(R.string.account_referral_title)) }
    }

    /**
     * Three rounds on the same login button. The first wait runs out by itself and shows the
     * timeout text. The second is cancelled and must show the same text within a second. The third
     * is completed from EngineShadow and turns the section to its linked state, with the name
     * shown and the login button gone.
     */
    @Test
    fun `Telegram links through the bot, and a wait that never ends or is cancelled says so`() {
        assertTrue(hasText(root, str(R.string.account_tg_unlinked_note)))
        tap(root, str(R.string.account_login_telegram))
        // The login opens a browser intent whose link starts with the bot path and a start
        // parameter; the !! fails the test if the intent has no data.
        assertTrue(opened().dataString!!.startsWith("http://127.0.0.1:8080/bot?start="))
        idleUntil { hasText(root, str(R.string.account_linking_await)) }
        idleUntil { hasText(root, str(R.string.account_linking_timeout)) }

        tap(root, str(R.string.account_login_telegram))
        idleUntil { hasText(root, str(R.string.account_cancel)) }
        Thread.sleep(200) // the engine's wait begins on its own thread
        val cancelledAt = System.currentTimeMillis()
        tap(root, str(R.string.account_cancel))
        idleUntil { hasText(root, str(R.string.account_linking_timeout)) }
        // Bounding the time from the cancel tap to the timeout text shows the cancel ended the
        // wait, rather than the wait running out on its own.
        assertTrue(System.currentTimeMillis() - cancelledAt < 1000)

        tap(root, str(R.string.account_login_telegram))
        idleUntil { hasText(root, str(R.string.account_linking_await)) }
        // Completes the pending link from the engine side with a display name, which the linked
        // text must then include.
        EngineShadow.completeTelegramLink("Иван")
        idleUntil { hasText(root, str(R.string.account_tg_linked_named, "Иван")) }
        assertTrue(hasText(root, str(R.string.account_tg_linked_note)))
        assertFalse(hasText(root, str(R.string.account_login_telegram)))
    }

    /**
     * An empty field is tapped first, and no error text may appear afterwards, meaning nothing was
     * sent. Then a fixed wrong code must bring the server's error. Last, a code freshly issued by
     * EngineShadow must be accepted.
     */
    @Test
    fun `a claim code the bot issued is accepted, a wrong one shows its error, an empty one is not sent`() {
        tap(root, str(R.string.account_claim_connect))
        idleUntil { true }
        assertFalse(hasText(root, "Неверный"))
        field(R.string.account_claim_hint).setText("000000")
        tap(root, str(R.string.account_claim_connect))
        // The error text is matched literally, so it has to match the message the server returns
        // word for word.
        idleUntil { hasText(root, "Неверный или устаревший код") }
        field(R.string.account_claim_hint).setText(EngineShadow.issueClaimCode())
        tap(root, str(R.string.account_claim_connect))
        idleUntil { hasText(root, str(R.string.account_claim_ok)) }
    }

    /**
     * WEEK adds 7 days with no discount, SALE gives 20 percent and MORE 30 percent, matching the
     * test's expectations. The order matters. SALE is the first discount, so it replaces nothing.
     * MORE then replaces it. The Subscription tab shows 30, the discount that replaced the other.
     */
    @Test
    fun `promo codes add days or a discount, which the Subscription tab shows, and an unknown code fails`() {
        Server.registerPromo("WEEK", 7, 0)
        Server.registerPromo("SALE", 0, 20)
        Server.registerPromo("MORE", 0, 30)
        // Fills the promo field and taps activate; the field is looked up again on each call.
        val redeem = { code: String ->
            field(R.string.account_promo_hint).setText(code)
            tap(root, str(R.string.account_promo_activate))
        }
        redeem("WEEK")
        // Checked right after the tap, before any waiting, so the activating text must show while
        // the request is still pending.
        assertTrue(hasText(root, str(R.string.account_promo_activating)))
        idleUntil { hasText(root, str(R.string.account_promo_ok_days, 7)) }
        // The expected end date is today plus 7 days. This check and the one on the Subscription
        // tab both assume the date does not change during the test.
        assertTrue(hasText(root, str(R.string.account_promo_ok_until, UiKit.date(java.time.LocalDate.now().plusDays(7).toString()))))
        redeem("SALE")
        idleUntil { hasText(root, str(R.string.account_promo_ok_discount, 20)) }
        assertFalse(hasText(root, str(R.string.account_promo_ok_replaced)))
        redeem("MORE")
        idleUntil { hasText(root, str(R.string.account_promo_ok_replaced)) }
        // An unknown code ends with the server's not-found text, matched literally.
        redeem("NOPE")
        idleUntil { hasText(root, "Промокод не найден") }

        // The redeemed state must carry over to the Subscription tab: the 30 percent note and the
        // end date from WEEK.
        selectTab(activity, R.id.nav_subscription)
        idleUntil { hasText(root, str(R.string.sub_discount_note, 30)) }
        assertTrue(hasText(root, str(R.string.sub_active, UiKit.date(java.time.LocalDate.now().plusDays(7).toString()))))
    }

    /**
     * Two joins are recorded through EngineShadow. Leaving the tab and coming back makes it render
     * again, so the stats line and the reward of 72 show the new data.
     */
    @Test
    fun `the referral shows link, stats and rewards, copies and shares the link, and reset starts a new account`() {
        EngineShadow.referralJoined(true)
        EngineShadow.referralJoined(false)
        selectTab(activity, R.id.nav_connect)
        selectTab(activity, R.id.nav_account)
        idleUntil { hasText(root, str(R.string.account_referral_stats, 2, 1, 15, 72)) }
        // The link is found by its prefix among all shown texts. It is reused below for the
        // clipboard, the share text, and the check that reset removes it.
        val link = texts(root).first { it.startsWith("http://127.0.0.1:8080/r/") }
        assertTrue(hasText(root, "+72 ч"))

        tap(root, str(R.string.account_referral_copy))
        assertEquals(link, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap(root, str(R.string.account_referral_share))
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so the
        // action and text are read from the inner intent.
        val share = opened().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(str(R.string.account_referral_share_text, link), share.getStringExtra(Intent.EXTRA_TEXT))

        // Reset asks for confirmation; clicking the latest dialog's positive button confirms it.
        tap(root, str(R.string.account_reset))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After reset, the stats read 0, 0, 15, 0 and the old link is gone, so a fresh account has
        // replaced the old one.
        idleUntil { hasText(root, str(R.string.account_reset_done)) && hasText(root, str(R.string.account_referral_stats, 0, 0, 15, 0)) }
        assertFalse(hasText(root, link))
    }

    /**
     * The first check finds release 0.9.13, and the browser button opens its download link.
     * EngineShadow.release then registers a release equal to BuildConfig.VERSION_NAME. The same
     * version counts as up to date, and no browser button is shown.
     */
    @Test
    fun `the update check tells a newer version with its download link, or that the app is up to date`() {
        assertTrue(hasText(root, str(R.string.account_version, BuildConfig.VERSION_NAME)))
        tap(root, str(R.string.account_check_updates))
        idleUntil { hasText(root, str(R.string.account_update_available, "0.9.13")) }
        tap(root, str(R.string.update_open_browser))
        assertEquals("http://127.0.0.1:8080/dl/nornedex-0.9.13.apk", opened().dataString)

        EngineShadow.release("android", BuildConfig.VERSION_NAME, "http://127.0.0.1:8080/dl/same.apk")
        tap(root, str(R.string.account_check_updates))
        idleUntil { hasText(root, str(R.string.account_up_to_date)) }
        assertFalse(hasText(root, str(R.string.update_open_browser)))
    }
}
