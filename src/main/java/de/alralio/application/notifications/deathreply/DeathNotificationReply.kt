/*
 * Pairs a death notification reply's answer text with its phrase index.
 */
package de.alralio.application.notifications.deathreply

data class DeathNotificationReply(
    val answer: String,
    val phraseIndex: Int,
)
