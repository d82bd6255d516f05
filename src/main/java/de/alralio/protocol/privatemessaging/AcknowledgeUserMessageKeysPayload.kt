/*
 * Kotlinx-serializable payload that carries only a list of integer versions.
 */
package de.alralio.protocol.privatemessaging

import kotlinx.serialization.Serializable

@Serializable
data class AcknowledgeUserMessageKeysPayload(
    val versions: List<Int>
)
