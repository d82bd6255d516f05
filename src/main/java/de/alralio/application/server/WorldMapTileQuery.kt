/*
 * Asks for the tile at x, z, with any revision the caller already holds.
 */
package de.alralio.application.server

data class WorldMapTileQuery(
    val x: Int,
    val z: Int,
    val knownRevision: String?,
)
