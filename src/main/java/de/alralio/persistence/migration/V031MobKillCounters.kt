/*
 * Creates storage for kill analytics. Mob kills go into one table of aggregated counts keyed by
 * interval length, bucket start, player, mob type and hostility. Boss kills go into a second table
 * with one row per kill and an index on the kill time.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Kill analytics are stored as aggregated counts per interval bucket, player, mob type and
 * hostility rather than as individual kill rows.
 */
internal object V031MobKillCounters : SqliteMigration {
    override val version = 31

    override fun migrate(connection: Connection) {
        // The five key columns form the primary key, so a second kill in the same bucket cannot be
        // inserted as a new row and has to raise the existing count. The CHECK rejects any count
        // of zero or less.
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE mob_kill_buckets (
                    interval_millis INTEGER NOT NULL,
                    start_epoch_millis INTEGER NOT NULL,
                    player_id TEXT NOT NULL,
                    mob_type TEXT NOT NULL,
                    hostile INTEGER NOT NULL,
                    count INTEGER NOT NULL CHECK(count > 0),
                    PRIMARY KEY(interval_millis, start_epoch_millis, player_id, mob_type, hostile)
                ) WITHOUT ROWID
                """.trimIndent(),
            )
            // Boss kills are kept as individual rows, indexed by the time they occurred.
            statement.execute(
                """
                CREATE TABLE boss_kills (
                    id TEXT PRIMARY KEY NOT NULL,
                    player_id TEXT NOT NULL,
                    mob_type TEXT NOT NULL,
                    occurred_at_epoch_millis INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // The boss table is keyed by id, so this index is what lets rows be found or ordered
            // by occurrence time.
            statement.execute("CREATE INDEX idx_boss_kills_time ON boss_kills(occurred_at_epoch_millis)")
        }
    }
}
