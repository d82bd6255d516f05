/*
 * Serializable pairing of one player record with an integer kill count.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
data class SinceLastLoginPvpVictimPayload(
    val player: SinceLastLoginPlayerPayload,
    val kills: Int
)
