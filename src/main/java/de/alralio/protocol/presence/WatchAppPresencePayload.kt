/*
 * Serializable payload naming user ids under a subscription; input without `watching` decodes as
 * true.
 */
package de.alralio.protocol.presence

import kotlinx.serialization.Serializable

@Serializable
data class WatchAppPresencePayload(
    val subscriptionId: String,
    val userIds: List<String>,
    val watching: Boolean = true,
)
