/*
 * Serializable payload carrying a single flag, exhausted, for kotlinx.serialization transport.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
public data class PushQuotaExhaustedPayload(
    val exhausted: Boolean,
)
