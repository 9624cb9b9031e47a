package dev.nornedex.client

import android.content.Context
import androidx.core.content.edit

/**
 * Persistent split-tunnel policy.
 *
 * Two package groups are combined into the effective bypass set:
 *  - **Stored** packages the user opted out of the tunnel ([setBypass]).
 *  - **Forced** ([FORCED_BYPASS]) packages that always bypass the tunnel.
 */
object SplitTunnelStore {
    /**
     * Renaming these keys would orphan previously saved preferences.
     */
    private const val PREFS_NAME = "split_tunnel"
    private const val KEY_PACKAGES = "split_tunnel_packages"
    private const val KEY_MODE = "split_tunnel_mode"

    /**
     * Packages that always bypass the tunnel and cannot be toggled by the user.
     */
    val FORCED_BYPASS: Set<String> = setOf(
        "com.yandex.browser",
        "ru.yandex.yandexmaps",
        "ru.yandex.music",
        "ru.kinopoisk",
        "com.vkontakte.android",
        "com.vk.vkvideo",
        "com.uma.musicvk",
        "ru.ok.android",
        "ru.vk.store",
        "ru.oneme.app",
        "ru.mts.mymts",
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "com.wildberries.ru",
        "ru.ozon.app.android",
        "ru.goods.marketplace",
        "ru.sbermegamarket.app",
        "ru.megamarket.marketplace",
        "ru.samokat.mobile",
        "ru.samokat.android",
        "ru.sbcs.store",
        "com.avito.android",
        "ru.dublgis.dgismobile",
        "ru.rutube.app",
    )

    fun isForced(pkg: String): Boolean = pkg in FORCED_BYPASS

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The stored split-tunnel policy. Forced packages are left out of the stored set. */
    fun load(ctx: Context): SplitTunnelPolicy {
        val p = prefs(ctx)
        // toSet copies the set SharedPreferences returns, which must not be modified in place.
        val stored = p.getStringSet(KEY_PACKAGES, null)?.toSet().orEmpty()
        return SplitTunnelPolicy(
            mode = SplitTunnelMode.from(p.getString(KEY_MODE, null)),
            packages = stored - FORCED_BYPASS,
        )
    }

    /**
     * The effective bypass set: the stored policy's bypass packages plus
     * the [FORCED_BYPASS] set.
     */
    fun bypassPackages(ctx: Context): Set<String> =
        load(ctx).bypassPackages() + FORCED_BYPASS

    /** Adds or removes a package from the stored bypass set; forced packages are ignored. */
    fun setBypass(ctx: Context, pkg: String, bypass: Boolean) {
        if (isForced(pkg)) return
        // The loaded set already lacks forced packages, so each save also purges any that were
        // stored earlier.
        save(ctx, load(ctx).packages.let { if (bypass) it + pkg else it - pkg })
    }

    /** Clears the stored bypass set; [FORCED_BYPASS] still applies. */
    fun clearBypass(ctx: Context) = save(ctx, emptySet())

    private fun save(ctx: Context, packages: Set<String>) {
        prefs(ctx).edit {
            // The mode is derived, never chosen. A non-empty set saves EXCLUDE and an empty set
            // saves ALL, so removing the last package reverts to ALL. INCLUDE is never written
            // here.
            putString(KEY_MODE, modeFor(packages).stored)
            putStringSet(KEY_PACKAGES, packages)
        }
    }

    private fun modeFor(packages: Set<String>): SplitTunnelMode =
        if (packages.isEmpty()) SplitTunnelMode.ALL else SplitTunnelMode.EXCLUDE
}
