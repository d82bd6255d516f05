/*
 * Groups returned tiles with a pending flag that defaults to false.
 */
package de.alralio.application.server

data class WorldMapTiles(
    val tiles: List<WorldMapTile>,
    val pending: Boolean = false,
)
