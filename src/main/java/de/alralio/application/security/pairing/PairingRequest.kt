/*
 * Describes a stored pairing: its user, the hash of its secret, its expiry, a role that defaults
 * to USER, a consumption time that starts null, and whether approval is required.
 */
package de.alralio.application.security.pairing

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId
import java.time.Instant

data class PairingRequest(
    val id: String,
    val userId: UserId,
    val secretHash: String,
    val expiresAt: Instant,
    val role: AlraLioRole = AlraLioRole.USER,
    val consumedAt: Instant? = null,
    val requiresApproval: Boolean = false,
)
