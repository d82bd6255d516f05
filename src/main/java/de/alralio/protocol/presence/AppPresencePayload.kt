/*
 * Serializable message mapping user ids to app-online flags, tagged with a subscription id and
 * revision.
 */
package de.alralio.protocol.presence

import kotlinx.serialization.Serializable

@Serializable
data class AppPresencePayload(
    val subscriptionId: String,
    val revision: Long,
    val appOnlineByUserId: Map<String, Boolean>,
)
