/*
 * Lists the host addresses a server could advertise: the configured server IP first, then this
 * machine's usable IPv4 addresses. When /.dockerenv exists, local addresses are flagged, and
 * detect removes them.
 */
package de.alralio.plugin.bukkit.setup

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

internal object AdvertisedHostCandidates {

    fun detect(serverIp: String?): List<AdvertisedHostCandidate> = candidates(
        serverIp = serverIp,
        localAddresses = localAddresses(),
        inContainer = File("/.dockerenv").exists(),
    ).filterNot { it.containerAddress }

    internal fun candidates(
        serverIp: String?,
        localAddresses: List<String>,
        inContainer: Boolean,
    ): List<AdvertisedHostCandidate> {
        val configured = serverIp?.trim()?.let(AdvertisedHostValidator::normalize)
        return buildList {
            // Inside a container, a configured value equal to a local address is flagged and
            // dropped, while one that is not local survives detect.
            configured?.let { add(AdvertisedHostCandidate(it, inContainer && it in localAddresses)) }
            // The configured address is not repeated here, and the same address reported by
            // several interfaces appears once.
            localAddresses
                .filter { candidate -> candidate != configured }
                .distinct()
                .forEach { add(AdvertisedHostCandidate(it, inContainer)) }
        }
    }

    /**
     * Any failure while enumerating interfaces yields an empty list.
     */
    private fun localAddresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .filter { address ->
                !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isAnyLocalAddress
            }
            .sortedByDescending { it.isSiteLocalAddress }
            .mapNotNull(Inet4Address::getHostAddress)
            .toList()
    }.getOrDefault(emptyList())
}
