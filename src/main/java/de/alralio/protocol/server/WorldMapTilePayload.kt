/*
 * Serializable map tile at x and z, with an optional revision and Base64 raster text.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapTilePayload(
    val x: Int,
    val z: Int,
    val revision: String?,
    val rasterBase64: String?,
)
