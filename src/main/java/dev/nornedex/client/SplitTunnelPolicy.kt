package dev.nornedex.client

/**
 * The split-tunnel configuration as a value: the [mode] plus the package set that
 * [mode] applies to.
 */
data class SplitTunnelPolicy(
    val mode: SplitTunnelMode,
    val packages: Set<String>,
) {
    /** Packages to bypass the tunnel; non-empty only under [SplitTunnelMode.EXCLUDE]. */
    fun bypassPackages(): Set<String> = when (mode) {
        // INCLUDE also returns an empty set, because its list is not turned into bypasses here.
        SplitTunnelMode.EXCLUDE -> packages
        else -> emptySet()
    }
}
