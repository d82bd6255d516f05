/*
 * Serializable enum of the four statuses a player-location map can report.
 */
package de.alralio.protocol.server

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerLocationMapStatus {
    READY,
    NO_LOCATION,
    NO_TERRAIN,
    BUSY,
}
