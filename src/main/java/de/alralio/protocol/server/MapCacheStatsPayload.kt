/*
 * Serializable map cache snapshot: disk use against its limit, background rendering, per-world
 * stats and feature flags.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class MapCacheStatsPayload(
    val diskBytes: Long,
    val maxDiskBytes: Long,
    val backgroundRender: Boolean,
    val worlds: List<WorldMapCacheStatsPayload>,
    val features: MapFeaturesPayload,
)
