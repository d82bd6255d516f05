/*
 * Immutable reply data for a death event: ids, expiry time and two phrase indices.
 */
package de.alralio.application.notifications

data class DeathNotificationReplyContent(
    val eventId: String,
    val playerId: String,
    val expiresAtEpochMillis: Long,
    val encouragePhraseIndex: Int,
    val teasePhraseIndex: Int,
)
