/*
 * Creates the PvP kill table, with one row per server event recording killer, victim, world,
 * coordinates and damage type. Three indexes support reading kills by time overall, by killer and
 * by victim.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * PvP kills are kept as relational rows referencing their server event, indexed by time, killer
 * and victim.
 */
internal object V037PvpKills : SqliteMigration {
    override val version = 37

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE pvp_kills (
                    event_id TEXT PRIMARY KEY NOT NULL REFERENCES server_events(id),
                    occurred_at_epoch_millis INTEGER NOT NULL,
                    killer_id TEXT NOT NULL,
                    victim_id TEXT NOT NULL,
                    world_name TEXT NOT NULL,
                    world_id TEXT NOT NULL,
                    x REAL NOT NULL,
                    y REAL NOT NULL,
                    z REAL NOT NULL,
                    damage_type TEXT NOT NULL
                ) WITHOUT ROWID
                """.trimIndent(),
            )
            // Each index ends with event_id, so kills that share a timestamp still have a fixed
            // order, which keeps results sorted by time stable.
            statement.execute("CREATE INDEX idx_pvp_kills_time ON pvp_kills(occurred_at_epoch_millis, event_id)")
            statement.execute("CREATE INDEX idx_pvp_kills_killer ON pvp_kills(killer_id, occurred_at_epoch_millis, event_id)")
            statement.execute("CREATE INDEX idx_pvp_kills_victim ON pvp_kills(victim_id, occurred_at_epoch_millis, event_id)")
        }
    }
}
