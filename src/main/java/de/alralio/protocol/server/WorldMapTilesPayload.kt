/*
 * Serializable list of world map tile payloads, together with a pending flag.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapTilesPayload(
    val tiles: List<WorldMapTilePayload>,
    val pending: Boolean,
)
