/*
 * Serializable request for the world map tile at x and z, optionally carrying a known revision
 * string.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class WorldMapTileRequest(
    val x: Int,
    val z: Int,
    val knownRevision: String? = null,
)
