/*
 * One player's identity, presence and per-event notification flags, serialized as an element of
 * the list in NotificationPlayersPayload.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

/**
 * Renaming a property changes its serialized key.
 */
@Serializable
data class NotificationPlayerPayload(
    val playerId: String,
    val playerName: String,
    val lastSeenAtEpochMillis: Long,
    val online: Boolean,
    val playerJoinedEnabled: Boolean,
    val playerLeftEnabled: Boolean,
    val playerDiedEnabled: Boolean,
    val playerKickedEnabled: Boolean,
    val privateMessageEnabled: Boolean,
)
