package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/** What a redeemed promo code gave: days added, a discount, the new end date, a replaced discount. */
data class PromoResult(val addedDays: Int, val discountPercent: Int, val until: String, val replacedDiscount: Boolean) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): PromoResult = JSONObject(json).let {
            PromoResult(it.optInt("addedDays"), it.optInt("discountPercent"), it.optString("until"), it.optBoolean("replacedDiscount"))
        }
    }
}
