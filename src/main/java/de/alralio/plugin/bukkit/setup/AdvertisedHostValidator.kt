/*
 * Trims and lowercases a host, then accepts only dotted hostname labels or bracketed IPv6. Empty,
 * overlong and wildcard addresses return null.
 */
package de.alralio.plugin.bukkit.setup

import java.util.Locale

internal object AdvertisedHostValidator {
    fun normalize(input: String): String? {
        val host = input.trim().lowercase(Locale.ROOT)
        if (host.isEmpty() || host.length > 253 || host in unroutable) return null
        return host.takeIf { hostname.matches(it) || bracketedIpv6.matches(it) }
    }

    private val hostname = Regex(
        "^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?" +
            "(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$"
    )
    /**
     * Checks only the character set inside the brackets, so "[::1]" passes.
     */
    private val bracketedIpv6 = Regex("^\\[[0-9A-Fa-f:.]+]$")
    private val unroutable = setOf("0.0.0.0", "[::]", "[::0]")
}
