/*
 * Holds a set of on/off notification preferences, one flag per event kind, as a
 * kotlinx-serializable payload.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input, leaving them null or an empty reset list; every
 * other flag must be present for decoding to succeed.
 */
@Serializable
data class UpdateNotificationPreferencesPayload(
    val serverStartedEnabled: Boolean,
    val serverStoppedEnabled: Boolean,
    val serverUnreachableEnabled: Boolean? = null,
    val playerJoinedEnabled: Boolean,
    val playerLeftEnabled: Boolean,
    val playerDiedEnabled: Boolean,
    val playerKickedEnabled: Boolean,
    val privateMessageEnabled: Boolean,
    val customAlertEnabled: Boolean,
    val playerFirstJoinedEnabled: Boolean? = null,
    val pluginUpdateEnabled: Boolean? = null,
    val resetPlayerOverrideKinds: List<String> = emptyList(),
)
