/*
 * Serializable paging request with an optional cursor and a page size that defaults to 20.
 */
package de.alralio.centralapi.releases

import kotlinx.serialization.Serializable

@Serializable
public data class PluginReleaseHistoryRequest(
    val cursor: String? = null,
    val limit: Int = DEFAULT_LIMIT,
) {
    init {
        // Construction throws IllegalArgumentException for limits outside 1..50, e.g. 0 or 51.
        require(limit in 1..MAXIMUM_LIMIT) { "limit must be between 1 and 50." }
    }

    public companion object {
        public const val DEFAULT_LIMIT: Int = 20
        public const val MAXIMUM_LIMIT: Int = 50
    }
}
