/*
 * Parses the account JSON into Me and turns the "identities" array into IdentitySummary entries.
 */
package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/** The signed-in account: linked identities and Telegram status. */
data class Me(val telegramLinked: Boolean, val identities: List<IdentitySummary>) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): Me {
            val o = JSONObject(json)
            val arr = o.optJSONArray("identities")
            // A missing array gives an empty list, and elements that aren't objects are skipped,
            // so [{…}, 5] yields one entry.
            val identities = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                val item = arr.optJSONObject(i) ?: return@mapNotNull null
                IdentitySummary(item.optString("provider"), item.optString("displayName"))
            }
            // An absent "telegramLinked" reads as false.
            return Me(o.optBoolean("telegramLinked"), identities)
        }
    }
}
