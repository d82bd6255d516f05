/*
 * A player's Pro purchase announcement, with a nullable term and its creation time in epoch
 * milliseconds.
 */
package de.alralio.application.subscriptions

data class ProPurchaseAnnouncement(
    val id: String,
    val playerName: String,
    val term: ProSubscriptionTerm?,
    val createdAtEpochMillis: Long,
)
