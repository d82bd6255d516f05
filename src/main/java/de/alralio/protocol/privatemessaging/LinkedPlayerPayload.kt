/*
 * Serializable snapshot of one linked player's identity, online and device status, role and
 * optional skin appearance.
 */
package de.alralio.protocol.privatemessaging

import de.alralio.protocol.server.MinecraftSkinModelPayload
import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoded input may leave them out.
 */
@Serializable
data class LinkedPlayerPayload(
    val playerId: String,
    val playerName: String,
    val online: Boolean,
    val hasActiveDevice: Boolean,
    val appRole: String? = null,
    val skinIdentifier: String? = null,
    val skinModel: MinecraftSkinModelPayload? = null,
    val onlineSinceEpochMillis: Long? = null
)
