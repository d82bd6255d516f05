/*
 * Immutable reply data for a join event: ids and expiry time.
 */
package de.alralio.application.notifications

data class JoinNotificationReplyContent(
    val eventId: String,
    val playerId: String,
    val expiresAtEpochMillis: Long,
)
