/*
 * Bundles a private message with what a push to one paired device needs: sender name, that
 * device's view, and optional locale and server name.
 */
package de.alralio.application.privatemessaging

import de.alralio.application.security.devices.PairedDevice
import de.alralio.domain.messaging.PrivateMessage
import de.alralio.domain.messaging.PrivateMessageForDevice

data class PrivateMessagePushRequest(
    val message: PrivateMessage,
    val senderUsername: String,
    val recipientDevice: PairedDevice,
    val recipientView: PrivateMessageForDevice,
    val recipientLocale: String? = null,
    val serverName: String? = null
)
