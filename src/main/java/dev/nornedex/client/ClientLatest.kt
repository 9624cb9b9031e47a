/*
 * Holds the latest client release, read from the version and downloadUrl fields of a JSON object.
 */
package dev.nornedex.client

import org.json.JSONException
import org.json.JSONObject

/** Latest client release: version and download URL. */
data class ClientLatest(val version: String, val downloadUrl: String) {
    companion object {
        @Throws(JSONException::class)
        fun parse(json: String): ClientLatest = JSONObject(json).let {
            ClientLatest(
                version = it.optString("version"),
                downloadUrl = it.optString("downloadUrl"),
            )
        }
    }
}
