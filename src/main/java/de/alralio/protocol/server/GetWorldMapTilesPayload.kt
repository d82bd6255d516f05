/*
 * Serializable payload naming a world, a zoom level and the map tiles requested.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable data class GetWorldMapTilesPayload(val world: String, val zoom: Int, val tiles: List<WorldMapTileRequest>)
