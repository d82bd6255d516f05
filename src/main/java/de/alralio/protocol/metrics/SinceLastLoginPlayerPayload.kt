/*
 * Serializable player record with identity, optional skin, online flag and optional absence in
 * seconds.
 */
package de.alralio.protocol.metrics

import de.alralio.protocol.server.MinecraftSkinModelPayload
import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take their defaults: offline, no skin, null absence.
 */
@Serializable
data class SinceLastLoginPlayerPayload(
    val id: String,
    val name: String,
    val skinIdentifier: String? = null,
    val skinModel: MinecraftSkinModelPayload? = null,
    val online: Boolean = false,
    val absenceSeconds: Long? = null
)
