/*
 * Wraps the player list so it serializes as one object with a players field.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPlayersPayload(
    val players: List<NotificationPlayerPayload>,
)
