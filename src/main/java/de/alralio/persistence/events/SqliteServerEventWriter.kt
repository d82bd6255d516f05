/*
 * Writes one server event as a row in server_events and then, when present, its audience rows and
 * a pvp_kills row, all through the caller's connection. No commit or transaction is handled here,
 * so whether the inserts land together depends on the connection the caller passes. The event row
 * is always written first, then the audience rows, then the PvP row.
 */
package de.alralio.persistence.events

import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.sql.Connection
import java.util.UUID

/**
 * Inserts a [ServerEventRecord] and its optional audience and PvP death rows
 * inside an open [Connection].
 */
object SqliteServerEventWriter {
    fun insert(
        connection: Connection,
        event: ServerEventRecord,
        json: Json = Json,
    ) {
        connection.prepareStatement(
            "INSERT INTO server_events(id, event_type, occurred_at_epoch_millis, player_id, player_name, world_name, details_json) VALUES (?, ?, ?, ?, ?, ?, ?)",
        ).use { statement ->
            statement.setString(1, event.id)
            // The enum constant name is stored, so renaming a ServerEventType constant changes
            // what is written for new events.
            statement.setString(2, event.type.name)
            statement.setLong(3, event.occurredAtEpochMillis)
            statement.setString(4, event.playerId?.value)
            statement.setString(5, event.playerName)
            statement.setString(6, event.worldName)
            // Details are always serialized with the passed Json instance, which defaults to the
            // default Json configuration.
            statement.setString(7, json.encodeToString(event.details))
            statement.executeUpdate()
        }
        // A null audience writes no audience rows at all, which differs from an empty list, since
        // an empty list writes the placeholder row below.
        event.audienceUserIds?.let { audience ->
            connection.prepareStatement("INSERT INTO server_event_audience(event_id, user_id) VALUES (?, ?)")
                .use { audienceStatement ->
                    // An empty audience is stored as a single empty user id row.
                    val audienceIds = audience.map { it.value }.ifEmpty { listOf("") }
                    // The single prepared statement is reused, so both parameters are rebound and
                    // executed once per id; an audience of three users inserts three rows.
                    for (userId in audienceIds) {
                        audienceStatement.setString(1, event.id)
                        audienceStatement.setString(2, userId)
                        audienceStatement.executeUpdate()
                    }
                }
        }
        // A PvP row is only accepted for PLAYER_DIED events that carry a player id and world name;
        // otherwise require or requireNotNull throws after the earlier rows were already executed.
        event.pvpDeath?.let { pvpDeath ->
            require(event.type == ServerEventType.PLAYER_DIED)
            // UUID.fromString throws if the player id is not UUID-formatted, and toString writes
            // the canonical lowercase form as victim_id.
            val victimId = UUID.fromString(requireNotNull(event.playerId).value)
            val worldName = requireNotNull(event.worldName)
            connection.prepareStatement(
                "INSERT INTO pvp_kills(event_id, occurred_at_epoch_millis, killer_id, victim_id, world_name, x, y, z, damage_type, world_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            ).use { statement ->
                statement.setString(1, event.id)
                statement.setLong(2, event.occurredAtEpochMillis)
                statement.setString(3, pvpDeath.killerId.toString())
                statement.setString(4, victimId.toString())
                statement.setString(5, worldName)
                statement.setDouble(6, pvpDeath.x)
                statement.setDouble(7, pvpDeath.y)
                statement.setDouble(8, pvpDeath.z)
                statement.setString(9, pvpDeath.damageType)
                statement.setString(10, pvpDeath.worldId.toString())
                statement.executeUpdate()
            }
        }
    }
}
