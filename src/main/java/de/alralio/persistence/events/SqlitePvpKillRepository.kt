/*
 * Reads recorded PvP kills in the half-open range [from, to), so a kill at exactly to is excluded.
 * list assembles its WHERE clause from the optional killer and victim filters and binds values in
 * that same order. countsByKillerAndVictim groups the same range into per-pair kill totals. Both
 * run through database.read.
 */
package de.alralio.persistence.events

import de.alralio.application.server.events.PvpKillCount
import de.alralio.application.server.events.PvpKillRepositoryInterface
import de.alralio.domain.events.PvpKillRecord
import de.alralio.persistence.SqliteDatabase
import java.util.UUID

class SqlitePvpKillRepository(private val database: SqliteDatabase) : PvpKillRepositoryInterface {
    override suspend fun list(fromEpochMillis: Long, toEpochMillis: Long, killerId: UUID?, victimId: UUID?, limit: Int): List<PvpKillRecord> {
        // Breaking this throws IllegalArgumentException. from == to passes, but it always returns
        // an empty list because the upper bound is exclusive.
        require(fromEpochMillis <= toEpochMillis)
        // Callers must pass a limit from 1 to 1000; the value is bound straight into LIMIT.
        require(limit in 1..1_000)
        // The order of the clauses here must match the setXxx calls below, because the
        // placeholders are positional.
        val filters = mutableListOf("occurred_at_epoch_millis >= ?", "occurred_at_epoch_millis < ?")
        if (killerId != null) filters += "killer_id = ?"
        if (victimId != null) filters += "victim_id = ?"
        return database.read { connection ->
            connection.prepareStatement(
                "SELECT * FROM pvp_kills WHERE ${filters.joinToString(" AND ")} ORDER BY occurred_at_epoch_millis DESC, event_id DESC LIMIT ?",
            ).use { statement ->
                var index = 1
                statement.setLong(index++, fromEpochMillis)
                statement.setLong(index++, toEpochMillis)
                // index only advances when a filter is present. With killer only, the killer binds
                // at 3 and the limit at 4. With both filters, the limit binds at 5.
                killerId?.let { statement.setString(index++, it.toString()) }
                victimId?.let { statement.setString(index++, it.toString()) }
                statement.setInt(index, limit)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) add(
                            PvpKillRecord(
                                rows.getString("event_id"),
                                rows.getLong("occurred_at_epoch_millis"),
                                UUID.fromString(rows.getString("killer_id")),
                                UUID.fromString(rows.getString("victim_id")),
                                rows.getString("world_name"),
                                UUID.fromString(rows.getString("world_id")),
                                rows.getDouble("x"), rows.getDouble("y"), rows.getDouble("z"),
                                rows.getString("damage_type"),
                            ),
                        )
                    }
                }
            }
        }
    }

    override suspend fun countsByKillerAndVictim(fromEpochMillis: Long, toEpochMillis: Long): List<PvpKillCount> {
        require(fromEpochMillis <= toEpochMillis)
        // killer_id != victim_id drops self-kills. Pairs with no kills in the range produce no row
        // at all, not a zero count.
        return database.read { connection ->
            connection.prepareStatement(
                "SELECT killer_id, victim_id, COUNT(*) AS kills FROM pvp_kills WHERE occurred_at_epoch_millis >= ? AND occurred_at_epoch_millis < ? AND killer_id != victim_id GROUP BY killer_id, victim_id",
            ).use { statement ->
                statement.setLong(1, fromEpochMillis)
                statement.setLong(2, toEpochMillis)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) add(PvpKillCount(UUID.fromString(rows.getString("killer_id")), UUID.fromString(rows.getString("victim_id")), rows.getInt("kills")))
                    }
                }
            }
        }
    }
}
