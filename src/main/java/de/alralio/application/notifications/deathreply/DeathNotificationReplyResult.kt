/*
 * Answer text from storing a death reply, with a newlyRecorded flag.
 */
package de.alralio.application.notifications.deathreply

data class DeathNotificationReplyResult(
    val answer: String,
    val newlyRecorded: Boolean,
)
