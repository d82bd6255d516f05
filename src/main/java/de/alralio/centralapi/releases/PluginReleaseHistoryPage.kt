/*
 * Serializable page of signed plugin releases with an optional cursor, null by default.
 */
package de.alralio.centralapi.releases

import kotlinx.serialization.Serializable

@Serializable
public data class PluginReleaseHistoryPage(
    val releases: List<SignedPluginRelease>,
    val nextCursor: String? = null,
)
