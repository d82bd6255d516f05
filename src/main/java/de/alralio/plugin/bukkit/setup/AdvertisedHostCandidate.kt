/*
 * Holds a host address and a flag that makes detect drop it.
 */
package de.alralio.plugin.bukkit.setup

internal data class AdvertisedHostCandidate(val address: String, val containerAddress: Boolean)
