package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/** An invoice handle: the payment id, the pay URL and the payment status. */
data class Invoice(val paymentId: String, val payUrl: String, val status: String) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): Invoice {
            val o = JSONObject(json)
            // optString yields an empty string for a missing key, so only malformed JSON throws.
            return Invoice(o.optString("paymentId"), o.optString("payUrl"), o.optString("status"))
        }
    }
}
