/*
 * Immutable record of a device paired to a user, holding its keys, optional push target, role and
 * revocation data.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId
import java.time.Instant

/**
 * Unless given, approvedAt takes the pairedAt value, role is USER, and the push target, revocation
 * and last-connection fields stay null.
 */
data class PairedDevice(
    val id: String,
    val userId: UserId,
    val name: String,
    val publicKey: String,
    val pairedAt: Instant,
    val encryptionKey: DeviceEncryptionKey,
    val pushTarget: PushTargetRegistration? = null,
    val role: AlraLioRole = AlraLioRole.USER,
    val revokedAt: Instant? = null,
    val revocationReason: String? = null,
    val approvedAt: Instant? = pairedAt,
    val lastConnectedAt: Instant? = null,
)
