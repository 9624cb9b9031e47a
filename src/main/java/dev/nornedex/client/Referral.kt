/*
 * Parses a JSON string into referral data. Top-level fields are read with opt getters, so a
 * missing key becomes an empty string or zero instead of an error. Each object in the rewards
 * array becomes a ReferralReward.
 */
package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

// Реферальные данные: ссылка, процент, счётчики и список начисленных бонусов.
data class Referral(
    val link: String,
    val ratePercent: Int,
    val invited: Int,
    val paid: Int,
    val earnedHours: Long,    // заработано бонусных часов
    val rewards: List<ReferralReward>,
) {
    companion object {
        /**
         * Only a malformed JSON string throws here; a missing or non-array rewards key yields an
         * empty list.
         */
        @Throws(JSONException::class)
        fun parse(json: String): Referral {
            val o = JSONObject(json)
            val arr = o.optJSONArray("rewards")
            // Элементы, не являющиеся объектами, пропускаются.
            val rewards = if (arr == null) emptyList() else (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.let { r ->
                    ReferralReward(
                        grantedAt = r.optString("grantedAt"),
                        bonusHours = r.optLong("bonusHours"),
                        revoked = r.optBoolean("revoked"),
                    ) } }
            // Absent counters default to 0, and the link to an empty string.
            return Referral(
                link = o.optString("link"),
                ratePercent = o.optInt("ratePercent"),
                invited = o.optInt("invited"),
                paid = o.optInt("paid"),
                earnedHours = o.optLong("earnedHours"),
                rewards = rewards,
            )
        }
    }
}
