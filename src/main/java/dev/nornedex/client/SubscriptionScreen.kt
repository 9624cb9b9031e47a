/*
 * Shows the Subscription tab, with the account's subscription status, any discount, and one buy or
 * extend button per plan. render rebuilds everything from AccountController.state, the loaded plan
 * list and a busy flag. step sets the progress line and the flag together, and then re-renders.
 * buy creates an invoice, opens its payment link, waits for the payment and asks the account to
 * resync when it is paid. onShow subscribes and loads the plans, and onHide unsubscribes.
 */
package dev.nornedex.client

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The Subscription tab: the account's status, the plans, and buying one. */
class SubscriptionScreen(private val activity: AppCompatActivity) : Screen {
    private var unobserve: (() -> Unit)? = null
    private var plans: List<Plan> = emptyList()
    /**
     * True while a purchase is in progress. Every buy button is disabled then, so a second invoice
     * can't be started.
     */
    private var busy = false

    private val status = UiKit.title(activity)
    private val note = UiKit.text(activity, secondary = true)
    private val discount = UiKit.text(activity, secondary = true)
    private val plansBox = UiKit.column(activity)
    private val progress = UiKit.text(activity)

    override val root: View = UiKit.page(
        activity, status, note, discount,
        UiKit.text(activity, activity.getString(R.string.sub_pick_plan), 13f, secondary = true),
        plansBox, progress,
    )

    override fun onShow() {
        unobserve = AccountController.observe { render() }
        AccountController.plans(onOk = { plans = it; render() }, onErr = { progress.text = it })
    }

    override fun onHide() {
        unobserve?.invoke()
        unobserve = null
    }

    private fun render() {
        val state = AccountController.state
        // An active or trial subscription shows its end date. Otherwise a used trial shows the
        // trial-over text, and the rest show the no-subscription text.
        status.text = when {
            state.subscription == "active" -> activity.getString(R.string.sub_active, UiKit.date(state.until))
            state.subscription == "trial" -> activity.getString(R.string.sub_trial_active, UiKit.date(state.until))
            state.trialUsed -> activity.getString(R.string.sub_trial_over)
            else -> activity.getString(R.string.sub_none)
        }
        note.text = when (state.subscription) {
            "active" -> activity.getString(R.string.sub_extend_hint)
            "trial" -> activity.getString(R.string.sub_trial_note)
            else -> ""
        }
        discount.text = if (state.discountPercent > 0) activity.getString(R.string.sub_discount_note, state.discountPercent) else ""
        // The plan rows are recreated on each render, so the buttons always reflect the current
        // busy flag and subscription.
        plansBox.removeAllViews()
        for (plan in plans) {
            // Title, price in roubles and length in days.
            plansBox.addView(UiKit.text(activity, "${plan.title} · ${plan.priceRub} ₽ · ${plan.days} дн."))
            plansBox.addView(
                UiKit.button(activity, if (state.subscription == "active") R.string.sub_extend else R.string.sub_buy) { buy(plan) }
                    .apply { isEnabled = !busy },
            )
        }
    }

    /**
     * Changing busy takes effect only through the render call that follows.
     */
    private fun step(message: String, working: Boolean) {
        progress.text = message
        busy = working
        render()
    }

    private fun buy(plan: Plan) {
        step(activity.getString(R.string.sub_creating_invoice), true)
        // Any failure, at the invoice or the payment stage, shows its message and clears busy so
        // the buttons work again.
        val failed = { err: String -> step(err, false) }
        // If the link could not be opened, the URL is printed so the user can open it by hand.
        // busy stays true while the payment is awaited.
        AccountController.purchase(plan.id, onErr = failed, onOk = { invoice ->
            val opened = UiKit.openLink(activity, invoice.payUrl)
            step(
                if (opened) activity.getString(R.string.sub_awaiting_payment)
                else activity.getString(R.string.sub_open_link_manually, invoice.payUrl) + "\n" + activity.getString(R.string.sub_awaiting_payment),
                true,
            )
            AccountController.awaitPayment(invoice.paymentId, onErr = failed, onOk = { payment ->
                step(activity.getString(if (payment.paid) R.string.sub_paid else R.string.sub_not_paid), false)
                if (payment.paid) AccountController.resync()
            })
        })
    }
}
