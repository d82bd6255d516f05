/*
 * Serializable record that pairs an event id with the join-notification answer given for it.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class JoinNotificationRespondedPayload(
    val eventId: String,
    val answer: JoinNotificationAnswer,
)
