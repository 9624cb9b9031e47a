package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/**
 * A snapshot of the account as the core publishes it: the startup phase ("starting", "ready" or
 * "problem" with its summary and hint) and the subscription ("none", "trial" or "active" until a
 * date), whether the trial is used up, and a discount the account holds.
 */
data class AccountState(
    val phase: String,
    val problemSummary: String,
    val problemHint: String,
    val subscription: String,
    val until: String,
    val trialUsed: Boolean,
    val discountPercent: Int,
) {
    val hasActiveSubscription: Boolean
        get() = subscription == "trial" || subscription == "active"

    companion object {
        fun starting() = AccountState("starting", "", "", "none", "", false, 0)

        /** A failure on this side, before the core could publish anything. */
        fun localFailure(summary: String, hint: String) =
            starting().copy(phase = "problem", problemSummary = summary, problemHint = hint)

        /** Only malformed JSON throws; missing fields read as starting, none, empty, false and 0. */
        @Throws(JSONException::class)
        fun parse(json: String): AccountState {
            val o = JSONObject(json)
            val problem = o.optJSONObject("problem")
            val sub = o.optJSONObject("subscription")
            return AccountState(
                phase = o.optString("status").ifBlank { "starting" },
                problemSummary = problem?.optString("summary").orEmpty(),
                problemHint = problem?.optString("hint").orEmpty(),
                subscription = sub?.optString("kind")?.ifBlank { null } ?: "none",
                until = sub?.optString("until").orEmpty(),
                trialUsed = o.optBoolean("trialUsed"),
                discountPercent = o.optInt("discountPercent"),
            )
        }
    }
}
