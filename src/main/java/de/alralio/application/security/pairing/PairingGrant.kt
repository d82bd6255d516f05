/*
 * Holds one pairing's id, owning user, secret and expiry as an immutable value.
 */
package de.alralio.application.security.pairing

import de.alralio.domain.player.UserId
import java.time.Instant

data class PairingGrant(
    val id: String,
    val userId: UserId,
    val secret: String,
    val expiresAt: Instant,
)
