/*
 * Cancels a pairing request's map delivery by its request id, offered as a suspending call for
 * coroutine-based callers.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import de.alralio.plugin.bukkit.pairing.PairingMapDelivery

internal class PairingWithdrawal(
    private val pairingMapDelivery: PairingMapDelivery
) {
    suspend operator fun invoke(pairingRequestId: String, userId: UserId) {
        pairingMapDelivery.withdraw(pairingRequestId)
    }
}
