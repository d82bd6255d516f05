/*
 * Groups the map tiles already known for one world and an optional vertical slice.
 */
package de.alralio.application.server

import java.util.UUID

data class ProfileMapKnownTiles(
    val worldId: UUID,
    val sliceY: Int?,
    val tiles: List<WorldMapTileQuery>,
)
