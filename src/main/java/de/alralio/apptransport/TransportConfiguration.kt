/*
 * Holds the transport's host, port and runtime limits as an immutable value. The init block checks
 * every setting at construction and throws IllegalArgumentException on the first that is out of
 * range, so no instance with an invalid value can be created. The shutdown bound is derived from
 * two fields on each read rather than stored.
 */
package de.alralio.apptransport

/**
 * Explizite Laufzeitgrenzen des App-zu-Mod-Transports.
 *
 * Alle Werte werden bei der Erzeugung geprüft. Die maximale Dauer eines
 * Shutdowns ergibt sich aus [shutdownGracePeriodMillis] und
 * [shutdownTimeoutMillis].
 */
data class TransportConfiguration(
    val host: String,
    val port: Int,
    val maxFrameBytes: Int = 1024 * 1024,
    val maxQueuedMessagesPerSession: Int = 256,
    val maxConnections: Int = 500,
    val handshakeTimeoutMillis: Long = 10_000,
    val authenticatedMessagesPerSecond: Int = 20,
    val unauthenticatedMessagesPerSecond: Int = 5,
    val authenticatedBurstCapacity: Int = 60,
    val unauthenticatedBurstCapacity: Int = 40,
    val rateLimitDisconnectAfter: Int = 3,
    val shutdownGracePeriodMillis: Long = 0,
    val shutdownTimeoutMillis: Long = 2_500,
) {
    /**
     * Recomputed on every read; with the defaults, 0 + 2_500 gives 2_500 ms. Because it is
     * declared in the body and not in the constructor, it takes no part in equals, hashCode or
     * copy.
     */
    val maximumShutdownDurationMillis: Long
        get() = shutdownGracePeriodMillis + shutdownTimeoutMillis

    init {
        // isNotBlank rejects both empty and whitespace-only hosts; the host's format is not
        // checked further.
        require(host.isNotBlank()) {
            "Transport host must not be blank."
        }
        // The range is inclusive, so port 0 is rejected along with negative values and values
        // above 65535.
        require(port in 1..65_535) {
            "Transport port must be between 1 and 65535."
        }
        require(maxFrameBytes > 0) {
            "Maximum frame size must be positive."
        }
        require(maxQueuedMessagesPerSession > 0) {
            "Outbound queue capacity must be positive."
        }
        require(maxConnections > 0) {
            "Maximum connections must be positive."
        }
        require(handshakeTimeoutMillis > 0) {
            "Handshake timeout must be positive."
        }
        require(authenticatedMessagesPerSecond > 0) {
            "Authenticated message rate must be positive."
        }
        require(unauthenticatedMessagesPerSecond > 0) {
            "Unauthenticated message rate must be positive."
        }
        require(authenticatedBurstCapacity > 0) {
            "Authenticated burst capacity must be positive."
        }
        require(unauthenticatedBurstCapacity > 0) {
            "Unauthenticated burst capacity must be positive."
        }
        require(rateLimitDisconnectAfter > 0) {
            "Rate-limit disconnect threshold must be positive."
        }
        // Zero is allowed here, as in the default, whereas the timeout below must be strictly
        // positive.
        require(shutdownGracePeriodMillis >= 0) {
            "Shutdown grace period must not be negative."
        }
        require(shutdownTimeoutMillis > 0) {
            "Shutdown timeout must be positive."
        }
    }
}
