/*
 * Serializable reply data for a death notification, linking an event and player to an
 * epoch-millisecond expiry and two phrase indices.
 */
package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

@Serializable
data class DeathNotificationReplyContent(
    val eventId: String,
    val playerId: String,
    val expiresAtEpochMillis: Long,
    val encouragePhraseIndex: Int,
    val teasePhraseIndex: Int
)
