/*
 * Input for planning one custom alert push to one paired device; the defaults assume a player
 * sender with no locale and no server name.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.security.devices.PairedDevice

data class CustomAlertPushRequest(
    val alertId: String,
    val senderUsername: String,
    val text: String,
    val recipientDevice: PairedDevice,
    val sentAtEpochMillis: Long,
    val recipientLocale: String? = null,
    val senderKind: CustomAlertSenderKind = CustomAlertSenderKind.PLAYER,
    val serverName: String? = null,
)
