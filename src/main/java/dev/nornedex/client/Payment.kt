package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/** The outcome of waiting for a payment: paid, or still pending. */
data class Payment(val paymentId: String, val status: String, val until: String) {
    val paid: Boolean
        get() = status == "paid"

    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): Payment = JSONObject(json).let {
            Payment(it.optString("paymentId"), it.optString("status"), it.optString("until"))
        }
    }
}
