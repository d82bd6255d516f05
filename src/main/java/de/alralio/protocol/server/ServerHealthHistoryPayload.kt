/*
 * Serializable list of server health samples, sent together with one shared Long intervalMillis
 * value.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
data class ServerHealthHistoryPayload(
    val intervalMillis: Long,
    val samples: List<ServerHealthSamplePayload>
)
