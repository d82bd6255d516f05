/*
 * Holds a kotlinx-serializable answer to the event named by eventId.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class RespondToJoinNotificationPayload(
    val eventId: String,
    val answer: JoinNotificationAnswer
)
