/*
 * Pending authentication state linking a connection and a paired device to the issued challenge
 * until expiresAt.
 */
package de.alralio.application.security.authentication

import de.alralio.application.security.devices.PairedDevice
import java.time.Instant

data class AuthenticationAttempt(
    val id: String,
    val connectionId: String,
    val device: PairedDevice,
    val challenge: String,
    val expiresAt: Instant
)
