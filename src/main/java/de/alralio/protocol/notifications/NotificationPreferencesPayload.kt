/*
 * Carries one on/off flag per notification event type as a serializable message body, with
 * optional fields for events a sender may leave out.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

/**
 * When decoding, a flag without a default must be present or decoding fails; pluginUpdateEnabled
 * decodes to null when absent.
 */
@Serializable
data class NotificationPreferencesPayload(
    val serverStartedEnabled: Boolean,
    val serverStoppedEnabled: Boolean,
    // Nullable: ein abwesender Wert bedeutet "nicht geschickt", nicht "User hats gewählt".
    val serverUnreachableEnabled: Boolean? = null,
    val playerJoinedEnabled: Boolean,
    val playerLeftEnabled: Boolean,
    val playerDiedEnabled: Boolean,
    val playerKickedEnabled: Boolean,
    val privateMessageEnabled: Boolean,
    val customAlertEnabled: Boolean,
    // Default false: fehlt das Feld, gilt es als deaktiviert.
    val playerFirstJoinedEnabled: Boolean = false,
    val pluginUpdateEnabled: Boolean? = null,
)
