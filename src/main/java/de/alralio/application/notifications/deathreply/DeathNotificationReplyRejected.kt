/*
 * Exception for a rejected death notification reply; its code doubles as the message.
 */
package de.alralio.application.notifications.deathreply

class DeathNotificationReplyRejected(
    val code: String,
) : RuntimeException(code)
