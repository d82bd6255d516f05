/*
 * Holds the visible title and body of one push, with optional routing hints and per-kind payloads
 * that stay null when unused.
 */
package de.alralio.application.notifications

data class PushNotificationContent(
    val title: String,
    val body: String,
    val categoryIdentifier: String? = null,
    val threadIdentifier: String? = null,
    val deepLink: String? = null,
    val privateMessage: PrivateMessagePushContent? = null,
    val serverName: String? = null,
    val joinReply: JoinNotificationReplyContent? = null,
    val deathReply: DeathNotificationReplyContent? = null,
)
