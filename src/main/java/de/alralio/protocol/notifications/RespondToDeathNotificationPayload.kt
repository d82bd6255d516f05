/*
 * Holds a kotlinx-serializable answer to the event named by eventId, plus phraseIndex.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class RespondToDeathNotificationPayload(
    val eventId: String,
    val answer: DeathNotificationAnswer,
    val phraseIndex: Int
)
