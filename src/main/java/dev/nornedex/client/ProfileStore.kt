package dev.nornedex.client

import android.content.Context
import androidx.core.content.edit

/** The profile the service started last, for a restart without an intent (always-on, sticky). */
object ProfileStore {
    private const val PREFS_NAME = "profile_store"
    private const val KEY_PROFILE = "profile_json"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun remember(ctx: Context, json: String) = prefs(ctx).edit { putString(KEY_PROFILE, json) }

    fun forget(ctx: Context) = prefs(ctx).edit { remove(KEY_PROFILE) }

    fun profileJson(ctx: Context): String? = prefs(ctx).getString(KEY_PROFILE, null)
}
