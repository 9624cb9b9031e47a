package dev.nornedex.client

import org.json.JSONObject

// Один выбираемый протокол. hint — строка для бейджа; selected — выбран ли
// этот протокол. Пустое name заменяется значением protocol.
data class ProtocolOption(
    val protocol: String,
    val name: String,
    val hint: String,
    val selected: Boolean,
) {
    companion object {
        /**
         * Missing keys never throw here: strings default to empty and selected defaults to false.
         */
        fun from(o: JSONObject): ProtocolOption = ProtocolOption(
            protocol = o.optString("protocol"),
            name = o.optString("name").ifBlank { o.optString("protocol") },
            hint = o.optString("hint"),
            selected = o.optBoolean("selected"),
        )
    }
}
