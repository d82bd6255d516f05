/*
 * Holds the Central client settings and rejects bad server URLs or non-positive timings when an
 * instance is constructed.
 */
package de.alralio.centralclient

import java.net.URI

data class CentralClientConfiguration(
    val enabled: Boolean,
    val baseUrl: String,
    val allowInsecureHttp: Boolean = false,
    val heartbeatIntervalMillis: Long = 120_000,
    val requestTimeoutMillis: Long = 10_000,
    val fallbackBaseUrl: String? = null,
) {
    init {
        if (enabled) {
            // URLs are checked only while enabled, so a disabled configuration may carry a
            // malformed baseUrl; a null fallback is skipped.
            listOfNotNull(baseUrl, fallbackBaseUrl).forEach { url ->
                val uri = runCatching { URI(url) }.getOrNull()
                // A URI that fails to parse becomes null and fails here, as does one without a
                // scheme or host.
                require(uri != null && uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()) {
                    "The central server URL must be an absolute HTTP(S) URL."
                }
                // Plain http passes only when allowInsecureHttp is true.
                require(uri.scheme == "https" || allowInsecureHttp) {
                    "The central server URL must use HTTPS unless development HTTP is explicitly enabled."
                }
            }
        }
        // The timing checks apply even when the client is disabled.
        require(heartbeatIntervalMillis > 0) { "The Central heartbeat interval must be positive." }
        require(requestTimeoutMillis > 0) { "The Central request timeout must be positive." }
    }

    val normalizedBaseUrl: String get() = baseUrl.trimEnd('/')
    /**
     * Trailing slashes are trimmed, and a fallback that differs from the base URL only by trailing
     * slashes yields null.
     */
    internal val normalizedFallbackBaseUrl: String?
        get() = fallbackBaseUrl?.trimEnd('/')?.takeIf { it != normalizedBaseUrl }
}
