package dev.nornedex.client

import org.json.JSONArray
import org.json.JSONException

/** A subscription plan: its id, title, price in roubles and length in days. */
data class Plan(val id: String, val title: String, val priceRub: Int, val days: Int) {
    companion object {
        /** Entries that are not objects are skipped; only malformed JSON throws. */
        @Throws(JSONException::class)
        fun parseList(json: String): List<Plan> {
            val arr = JSONArray(json)
            return (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Plan(it.optString("id"), it.optString("title"), it.optInt("priceRub"), it.optInt("days")) }
            }
        }
    }
}
