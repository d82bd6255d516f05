/*
 * Keeps the known player directory in the SQLite `known_players` table. Writes run inside
 * `database.transaction` and reads inside `database.read`. Every write goes through the private
 * `Connection.upsert`, which merges a player into any existing row instead of replacing it. `list`
 * builds its WHERE clause from whichever filters are present. It then binds the placeholders in
 * exactly that same order, so the clause order and the binding order must be changed together.
 */
package de.alralio.persistence.notifications

import de.alralio.application.players.KnownPlayerCursor
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.MinecraftSkinModel
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.Connection
import java.sql.ResultSet

/** Known player directory stored in the SQLite `known_players` table. */
class SqliteKnownPlayerRepository(private val database: SqliteDatabase) : KnownPlayerDirectoryInterface {
    /**
     * Every row is set offline first, and then the snapshot is upserted, all in one transaction.
     * Players missing from the snapshot keep their rows but end up offline. An empty list leaves
     * every player offline.
     */
    override suspend fun replaceStartupSnapshot(players: List<KnownPlayer>) {
        database.transaction { connection ->
            connection.createStatement().use { statement -> statement.executeUpdate("UPDATE known_players SET is_online = 0") }
            players.forEach { player -> connection.upsert(player) }
        }
    }

    /**
     * Uses the same merge rules as the startup snapshot: a stale last-seen time never moves
     * backwards, and null optional fields keep the stored values.
     */
    override suspend fun upsert(player: KnownPlayer) { database.transaction { it.upsert(player) } }

    /**
     * Deleting an id that has no row changes zero rows, and this code treats that the same as a
     * successful delete.
     */
    override suspend fun delete(playerId: UserId) {
        database.transaction { connection ->
            connection.prepareStatement("DELETE FROM known_players WHERE player_id = ?").use { statement ->
                statement.setString(1, playerId.value)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Returns null when no row matches. At most one row can match, because `player_id` is the
     * conflict key in the upsert.
     */
    override suspend fun findById(playerId: UserId): KnownPlayer? = database.read { connection ->
        connection.prepareStatement(
            "SELECT player_id, username, last_seen_at_epoch_millis, is_online, minecraft_locale, skin_identifier, skin_model " +
                "FROM known_players WHERE player_id = ?",
        ).use { statement ->
            statement.setString(1, playerId.value)
            statement.executeQuery().use { resultSet ->
                if (resultSet.next()) resultSet.toKnownPlayer() else null
            }
        }
    }

    override suspend fun list(query: String?, activeSinceEpochMillis: Long?, limit: Int, after: KnownPlayerCursor?): List<KnownPlayer> {
        val clauses = mutableListOf<String>()
        if (query != null) clauses += "username LIKE ? COLLATE NOCASE"
        // The activity filter is inclusive: a player last seen exactly at `activeSinceEpochMillis`
        // is returned.
        if (activeSinceEpochMillis != null) clauses += "last_seen_at_epoch_millis >= ?"
        // Keyset pagination: rows that sort after the cursor in the ORDER BY below.
        if (after != null) clauses += """(is_online < ? OR
 (is_online = ? AND last_seen_at_epoch_millis < ?) OR
 (is_online = ? AND last_seen_at_epoch_millis = ? AND username > ? COLLATE NOCASE) OR
 (is_online = ? AND last_seen_at_epoch_millis = ? AND username = ? COLLATE NOCASE AND player_id > ?))"""
        // With no filters this yields an empty string, so the SQL has no WHERE. Otherwise the
        // clauses are joined with AND.
        val whereClause = clauses.takeIf { it.isNotEmpty() }?.joinToString(" AND ", prefix = " WHERE ").orEmpty()
        val sql = (
            "SELECT player_id, username, last_seen_at_epoch_millis, is_online, minecraft_locale, skin_identifier, skin_model " +
                "FROM known_players$whereClause " +
                "ORDER BY is_online DESC, last_seen_at_epoch_millis DESC, username COLLATE NOCASE ASC, player_id ASC LIMIT ?"
            )
        // `index` starts at 1 and advances in the same order the clauses were added. The cursor
        // clause alone takes ten placeholders.
        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                var index = 1
                // The search text is wrapped in `%` on both sides, so it matches anywhere in the
                // username, ignoring case.
                if (query != null) statement.setString(index++, "%$query%")
                if (activeSinceEpochMillis != null) statement.setLong(index++, activeSinceEpochMillis)
                if (after != null) {
                    // Example: the cursor is online=true, lastSeen=500, username "bob". The next
                    // page holds offline rows, online rows with lastSeen below 500, online rows at
                    // 500 named after "bob", and finally rows at 500 named "bob" with a larger
                    // `player_id`.
                    val online = if (after.online) 1 else 0
                    statement.setInt(index++, online)
                    statement.setInt(index++, online)
                    statement.setLong(index++, after.lastSeenAtEpochMillis)
                    statement.setInt(index++, online)
                    statement.setLong(index++, after.lastSeenAtEpochMillis)
                    statement.setString(index++, after.username)
                    statement.setInt(index++, online)
                    statement.setLong(index++, after.lastSeenAtEpochMillis)
                    statement.setString(index++, after.username)
                    statement.setString(index++, after.playerId.value)
                }
                // LIMIT is always the last placeholder, whatever filters come before it.
                statement.setInt(index, limit)
                statement.executeQuery().use { resultSet ->
                    buildList { while (resultSet.next()) add(resultSet.toKnownPlayer()) }
                }
            }
        }
    }

    /**
     * COUNT(*) always returns exactly one row, so the result of `next()` is not checked.
     */
    override suspend fun count(): Int = database.read { connection ->
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT COUNT(*) FROM known_players").use { resultSet ->
                resultSet.next()
                resultSet.getInt(1)
            }
        }
    }

    /**
     * On conflict, `username` and `is_online` are overwritten. `last_seen_at_epoch_millis` keeps
     * the larger value: stored 2000 and incoming 1500 stays 2000. A null locale, skin identifier
     * or skin model keeps the stored value rather than clearing it.
     */
    private fun Connection.upsert(player: KnownPlayer) {
        prepareStatement(
            """
            INSERT INTO known_players(
                player_id,
                username,
                last_seen_at_epoch_millis,
                is_online,
                minecraft_locale,
                skin_identifier,
                skin_model
            )
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(player_id) DO UPDATE SET
                username = excluded.username,
                last_seen_at_epoch_millis = MAX(known_players.last_seen_at_epoch_millis, excluded.last_seen_at_epoch_millis),
                is_online = excluded.is_online,
                minecraft_locale = COALESCE(excluded.minecraft_locale, known_players.minecraft_locale),
                skin_identifier = COALESCE(excluded.skin_identifier, known_players.skin_identifier),
                skin_model = COALESCE(excluded.skin_model, known_players.skin_model)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, player.id.value)
            statement.setString(2, player.username)
            statement.setLong(3, player.lastSeenAtEpochMillis)
            statement.setInt(4, if (player.online) 1 else 0)
            statement.setString(5, player.minecraftLocale)
            statement.setString(6, player.skinIdentifier)
            // The skin model is stored by its enum constant name, which `toKnownPlayer` turns back
            // with `valueOf`.
            statement.setString(7, player.skinModel?.name)
            statement.executeUpdate()
        }
    }

    /**
     * A non-zero `is_online` means online. A stored skin model name that matches no
     * `MinecraftSkinModel` constant makes `valueOf` throw `IllegalArgumentException`.
     */
    private fun ResultSet.toKnownPlayer(): KnownPlayer = KnownPlayer(
        id = UserId(getString("player_id")),
        username = getString("username"),
        lastSeenAtEpochMillis = getLong("last_seen_at_epoch_millis"),
        online = getInt("is_online") != 0,
        minecraftLocale = getString("minecraft_locale"),
        skinIdentifier = getString("skin_identifier"),
        skinModel = getString("skin_model")?.let(MinecraftSkinModel::valueOf),
    )
}
