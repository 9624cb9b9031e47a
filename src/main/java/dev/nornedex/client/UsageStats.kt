package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/** Traffic through the tunnel: bytes in and out, sessions, and this month's bytes when given. */
data class UsageStats(val bytesIn: Long, val bytesOut: Long, val sessions: Int, val monthBytes: Long?) {
    val total: Long
        get() = bytesIn + bytesOut

    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): UsageStats = JSONObject(json).let {
            UsageStats(
                bytesIn = it.optLong("bytesIn"),
                bytesOut = it.optLong("bytesOut"),
                sessions = it.optInt("sessions"),
                monthBytes = if (it.has("monthBytes")) it.optLong("monthBytes") else null,
            )
        }
    }
}
