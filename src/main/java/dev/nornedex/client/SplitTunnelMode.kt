package dev.nornedex.client

/**
 * How [SplitTunnelStore] interprets its [SplitTunnelPolicy.packages] list.
 * Unknown or missing stored values fall back to [ALL].
 */
enum class SplitTunnelMode(val stored: String) {
    /** Whole device through the VPN; no carve-outs (the default). */
    ALL("all"),

    /** Exclude the listed packages from the tunnel; everyone else stays tunneled. */
    EXCLUDE("exclude"),

    /** Only the listed packages are meant to use the tunnel. */
    INCLUDE("include");

    companion object {
        /**
         * Exact, case-sensitive match on the stored string. Null or unknown text maps to ALL
         * rather than throwing.
         */
        fun from(stored: String?): SplitTunnelMode = entries.firstOrNull { it.stored == stored } ?: ALL
    }
}
