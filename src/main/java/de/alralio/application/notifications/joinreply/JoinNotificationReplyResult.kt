/*
 * Answer text from storing a join reply, with a newlyRecorded flag.
 */
package de.alralio.application.notifications.joinreply

data class JoinNotificationReplyResult(
    val answer: String,
    val newlyRecorded: Boolean,
)
