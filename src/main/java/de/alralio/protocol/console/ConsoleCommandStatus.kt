/*
 * Serializable set of outcomes a console command's status can take.
 */
package de.alralio.protocol.console

import kotlinx.serialization.Serializable

@Serializable
enum class ConsoleCommandStatus {
    DISPATCHED,
    REJECTED,
    UNKNOWN,
}
