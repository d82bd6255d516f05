/*
 * Serializable payload carrying an unwatched flag, encoded even at its default of true.
 */
package de.alralio.protocol.console

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class ConsoleUnwatchedPayload(
    @EncodeDefault
    val unwatched: Boolean = true,
)
