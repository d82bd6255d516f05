/*
 * Holds the outcome of one player's location map read as a status, with every other field optional
 * and defaulting to null, empty or false.
 */
package de.alralio.application.server

import java.util.UUID

data class PlayerLocationMap(
    val status: Status,
    val online: Boolean? = null,
    val worldName: String? = null,
    val worldId: UUID? = null,
    val tiles: List<WorldMapTile> = emptyList(),
    val isFilling: Boolean = false,
    val centerX: Int? = null,
    val centerZ: Int? = null,
    val centerY: Int? = null,
    val blocksAcross: Int? = null,
    val worldMapRadius: Int? = null
) {
    enum class Status { READY, NO_LOCATION, NO_TERRAIN, BUSY }
}
