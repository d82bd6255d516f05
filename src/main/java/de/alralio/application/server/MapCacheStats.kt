package de.alralio.application.server

/** Disk usage snapshot of the map cache. */
data class MapCacheStats(
    val diskBytes: Long,
    val maxDiskBytes: Long,
    val backgroundRender: Boolean,
    val worlds: List<WorldMapCacheStats>,
    val features: MapFeatures = MapFeatures(),
)
