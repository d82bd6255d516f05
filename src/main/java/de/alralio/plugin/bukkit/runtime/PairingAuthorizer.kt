/*
 * Adapts map-based pairing delivery to a (requestId, approved) -> Boolean function that returns
 * whatever authorize reports for that request.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.plugin.bukkit.pairing.PairingMapDelivery

internal class PairingAuthorizer(
    private val delivery: PairingMapDelivery
) : (String, Boolean) -> Boolean {
    override fun invoke(requestId: String, approved: Boolean): Boolean =
        delivery.authorize(requestId, approved)
}
