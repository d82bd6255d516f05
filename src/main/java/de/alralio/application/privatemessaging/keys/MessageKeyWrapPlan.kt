/*
 * Lists the recipients for wrapping a message key and picks each paired device's target: the
 * user's versioned target or a direct device target, based on acknowledgements.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.application.security.devices.PairedDevice
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.player.UserId

public class MessageKeyWrapPlan(
    public val recipients: List<Recipient>,
    private val userTargets: Map<UserId, MessageKeyTarget.User>,
    private val acknowledgements: Map<UserId, UserMessageKeySnapshot>,
) {
    public fun targetFor(device: PairedDevice): MessageKeyTarget {
        val userTarget = userTargets[device.userId]
        val snapshot = acknowledgements[device.userId]
        // The user target is used only if this device acknowledged that exact version. For
        // example, target version 3 with acknowledged [1, 2] falls back to Device.
        return if (userTarget != null && snapshot?.acknowledged(device.id)?.contains(userTarget.version) == true) {
            userTarget
        } else {
            MessageKeyTarget.Device(device.id)
        }
    }

    public data class Recipient(
        val target: MessageKeyTarget,
        val publicKeyBase64Url: String,
    )
}
