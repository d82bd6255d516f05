/*
 * Carries a tile's grid coordinates plus an optional revision and raster bytes.
 */
package de.alralio.application.server

data class WorldMapTile(
    val x: Int,
    val z: Int,
    val revision: String?,
    val raster: ByteArray?,
)
