/*
 * Describes a known player as a private-message candidate, with whether an active device exists,
 * an optional app role and an optional session start time.
 */
package de.alralio.application.privatemessaging

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.KnownPlayer

data class LinkedPlayerCandidate(
    val player: KnownPlayer,
    val hasActiveDevice: Boolean,
    val appRole: AlraLioRole? = null,
    /** Startzeitpunkt der aktuellen Session. */
    val onlineSinceEpochMillis: Long? = null,
)
