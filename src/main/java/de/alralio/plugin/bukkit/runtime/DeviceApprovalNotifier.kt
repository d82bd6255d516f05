/*
 * Tells a player in chat that a device awaits approval, with the device name and this server's
 * certificate fingerprint, then sends the instructions message.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import de.alralio.identity.tls.CertificateFingerprint
import de.alralio.identity.tls.ServerIdentity
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import java.util.UUID
import org.bukkit.Bukkit

internal class DeviceApprovalNotifier(
    private val loadedIdentity: ServerIdentity
) {
    suspend operator fun invoke(userId: UserId, deviceName: String) {
        // userId must be a UUID string, or UUID.fromString throws IllegalArgumentException; a
        // player who is not online yields null.
        val requester = Bukkit.getPlayer(UUID.fromString(userId.value))
        val fingerprint = CertificateFingerprint.format(loadedIdentity.certificateSha256Fingerprint)
        // An offline requester gets no message, and nothing is kept for later.
        if (requester != null) {
            MinecraftMessages.send(
                requester,
                "approval.pending",
                deviceName,
                fingerprint
            )
            MinecraftMessages.send(requester, "approval.instructions")
        }
    }
}
