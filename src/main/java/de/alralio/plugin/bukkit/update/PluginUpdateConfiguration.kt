/*
 * Holds the update check interval, which must be at least 60,000 ms, and the base64url public key
 * used to verify release signatures.
 */
package de.alralio.plugin.bukkit.update

data class PluginUpdateConfiguration(
    val checkIntervalMillis: Long,
    val releasePublicKeyBase64Url: String,
) {
    init {
        require(checkIntervalMillis >= 60_000) {
            "Plugin update checks must be at least one minute apart."
        }
    }

    companion object {
        const val OFFICIAL_RELEASE_PUBLIC_KEY_BASE64_URL =
            "MCowBQYDK2VwAyEAxK2H1l9VcrMPNKx9D3EDqXlsTen2uhJcLfyXJ87Bsqo"
    }
}
