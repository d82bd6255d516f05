/*
 * Serializable list of known map tiles for one world; sliceY defaults to null when absent.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMapKnownTilesPayload(
    val worldId: String,
    val sliceY: Int? = null,
    val tiles: List<WorldMapTileRequest>,
)
