/*
 * Serializable record of a death-notification answer, tying the chosen answer to an event id and
 * phrase index.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
data class DeathNotificationRespondedPayload(
    val eventId: String,
    val answer: DeathNotificationAnswer,
    val phraseIndex: Int,
)
