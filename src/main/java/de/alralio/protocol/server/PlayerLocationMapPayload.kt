/*
 * Carries a player's location map state for serialization: a required status, with optional world,
 * center, size and tile fields.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

/**
 * Every field except status has a default, so input without those fields still decodes.
 */
@Serializable
data class PlayerLocationMapPayload(
    val status: PlayerLocationMapStatus,
    val online: Boolean? = null,
    val worldName: String? = null,
    val worldId: String? = null,
    val tiles: List<WorldMapTilePayload> = emptyList(),
    val isFilling: Boolean? = null,
    val centerX: Int? = null,
    val centerZ: Int? = null,
    val centerY: Int? = null,
    val blocksAcross: Int? = null,
    val worldMapRadius: Int? = null
)
