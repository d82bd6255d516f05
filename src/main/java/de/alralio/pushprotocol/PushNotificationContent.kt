/*
 * Holds one push notification's content as a serializable value: a required title and body, plus
 * optional threading, deep-link, server, event and reply data.
 */
package de.alralio.pushprotocol

import kotlinx.serialization.Serializable

/**
 * Every property except title and body defaults to null, so kotlinx.serialization can decode
 * payloads that omit them.
 */
@Serializable
data class PushNotificationContent(
    val title: String,
    val body: String,
    val categoryIdentifier: String? = null,
    val threadIdentifier: String? = null,
    val deepLink: String? = null,
    val serverName: String? = null,
    val privateMessage: PrivateMessagePushContent? = null,
    val eventCode: String? = null,
    val origin: String? = null,
    val joinReply: JoinNotificationReplyContent? = null,
    val deathReply: DeathNotificationReplyContent? = null,
)
