/*
 * Carries one player's on/off choices for five notification kinds as a serializable message body.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails when any is missing.
 */
@Serializable
data class UpdatePlayerNotificationPreferencesPayload(
    val playerId: String,
    val playerJoinedEnabled: Boolean,
    val playerLeftEnabled: Boolean,
    val playerDiedEnabled: Boolean,
    val playerKickedEnabled: Boolean,
    val privateMessageEnabled: Boolean,
)
