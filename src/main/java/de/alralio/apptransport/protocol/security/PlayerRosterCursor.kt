/*
 * Holds one roster paging position, encoded by `PlayerRosterCursorCodec`.
 */
package de.alralio.apptransport.protocol.security

data class PlayerRosterCursor(
    val online: Boolean,
    val lastSeenAtEpochMillis: Long,
    val username: String,
    val id: String,
)
