/*
 * Splits a typed pairing endpoint into a normalized host and an optional port, returning null when
 * either part fails; the host check is left to AdvertisedHostValidator.normalize.
 */
package de.alralio.plugin.bukkit.setup

/**
 * A complete pairing endpoint accepted by `/alralio host`.
 */
internal data class AdvertisedHostInput(
    val host: String,
    val port: Int?
) {
    companion object {
        fun parse(input: String): AdvertisedHostInput? {
            val value = input.trim()
            // Index of the host/port separator; without one the whole value is the host.
            val port = when {
                // For bracketed IPv6 the separator is the colon right after "]": "[::1]:25565"
                // gives index 5, while plain "[::1]" has none and is taken whole as the host.
                value.startsWith("[") -> value.indexOf(']')
                    .takeIf { it >= 0 && value.getOrNull(it + 1) == ':' }
                    ?.let { it + 1 }
                else -> value.indexOf(':').takeIf { it >= 0 }
            } ?: return AdvertisedHostValidator
                .normalize(value)
                ?.let { AdvertisedHostInput(it, null) }
            val host = AdvertisedHostValidator.normalize(value.substring(0, port)) ?: return null
            val rawPort = value.substring(port + 1)
            // Only plain digits pass, so "host:" and "+1" fail, and toIntOrNull catches values too
            // large for an Int.
            if (rawPort.isEmpty() || rawPort.any { it !in '0'..'9' }) return null
            val parsedPort = rawPort.toIntOrNull() ?: return null
            return parsedPort.takeIf { it in 1..65535 }
                ?.let { AdvertisedHostInput(host, it) }
        }
    }
}
