/*
 * Serializable reply naming a join event, a player and an expiry in epoch milliseconds.
 */
package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

@Serializable
data class JoinNotificationReplyContent(
    val eventId: String,
    val playerId: String,
    val expiresAtEpochMillis: Long,
)
