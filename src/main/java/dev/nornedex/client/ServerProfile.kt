package dev.nornedex.client

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A server endpoint with its available protocols and the currently selected one.
 */
data class ServerProfile(
    val id: String,
    val name: String,
    val location: String,
    val emoji: String,
    val section: String,
    val active: Boolean,
    val protocols: List<ProtocolOption>,
    val selectedProtocol: String,
) {
    companion object {
        /**
         * Parses a JSON array of server objects. Entries that are not objects are skipped,
         * as are protocol entries that are not objects or that [ProtocolOption.from] rejects.
         */
        @Throws(JSONException::class)
        fun parseList(json: String): List<ServerProfile> {
            // Only this constructor can throw: malformed JSON or a top level that is not an array.
            // Every later read uses opt* getters.
            val array = JSONArray(json)
            val out = ArrayList<ServerProfile>()
            for (i in 0 until array.length()) {
                // A non-object element is skipped rather than failing the whole list.
                val o: JSONObject = array.optJSONObject(i) ?: continue
                // A missing or non-array "protocols" gives an empty list, so the server is still
                // kept.
                val protocols = o.optJSONArray("protocols")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { obj -> ProtocolOption.from(obj) } }
                } ?: emptyList()

                // Missing keys become empty strings and false, so an object is never dropped for
                // absent fields. That includes an empty id.
                out.add(
                    ServerProfile(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        location = o.optString("location"),
                        emoji = o.optString("emoji"),
                        section = o.optString("section"),
                        active = o.optBoolean("active"),
                        protocols = protocols,
                        selectedProtocol = o.optString("selectedProtocol"),
                    ),
                )
            }
            return out
        }
    }
}
