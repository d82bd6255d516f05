/*
 * Reads private-message recipients from the known_players table, either one player by id or a
 * filtered, keyset-paginated page of players. search builds its WHERE clause and the matching list
 * of string parameters side by side, so placeholder order must match parameter order, then binds
 * the limit last. Both queries map rows through toKnownPlayer, and search also reports whether
 * each player has a usable paired device.
 */
package de.alralio.persistence.messaging

import de.alralio.application.privatemessaging.LinkedPlayerCandidate
import de.alralio.application.privatemessaging.PrivateMessageRecipientDirectoryInterface
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.MinecraftSkinModel
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.ResultSet

class SqlitePrivateMessageRecipientDirectory(
    private val database: SqliteDatabase,
) : PrivateMessageRecipientDirectoryInterface {
    /**
     * Returns null when no row has this id; this query has no has_active_device column, which
     * toKnownPlayer does not read.
     */
    override suspend fun findById(playerId: UserId): KnownPlayer? =
        database.read { connection ->
            connection.prepareStatement(
                """
                SELECT player_id, username, last_seen_at_epoch_millis, is_online,
                       minecraft_locale, skin_identifier, skin_model
                FROM known_players p
                WHERE player_id = ?
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, playerId.value)
                statement.executeQuery().use { result ->
                    if (result.next()) result.toKnownPlayer() else null
                }
            }
        }

    override suspend fun search(
        query: String?,
        afterUsername: String?,
        afterPlayerId: UserId?,
        limit: Int,
    ): List<LinkedPlayerCandidate> {
        // Rejects zero, negative or oversized pages with IllegalArgumentException before any SQL
        // is built.
        require(limit in 1..100)
        // The cursor is either fully given or fully absent, so a half-specified position fails
        // rather than silently restarting from the first page.
        require((afterUsername == null) == (afterPlayerId == null))

        val conditions = mutableListOf<String>()
        val parameters = mutableListOf<String>()
        if (query != null) {
            conditions += "p.username LIKE ? COLLATE NOCASE"
            parameters += "%${query}%"
        }
        // Keyset pagination: only rows ordered after the given (username, player id) position.
        if (afterUsername != null && afterPlayerId != null) {
            // Both comparisons ignore case to match the ORDER BY. For cursor ("Steve", "u2"), a
            // row "steve"/"u3" follows it and "steve"/"u1" does not.
            conditions += "(p.username COLLATE NOCASE > ? COLLATE NOCASE OR " +
                "(p.username = ? COLLATE NOCASE AND p.player_id > ?))"
            parameters += afterUsername
            parameters += afterUsername
            parameters += afterPlayerId.value
        }

        // The trailing space is needed because ORDER BY is appended directly after this clause.
        val whereClause = if (conditions.isEmpty()) {
            ""
        } else {
            "WHERE ${conditions.joinToString(" AND ")} "
        }
        // The device expression refers to the alias p, so the table must keep that alias.
        val sql = "SELECT p.player_id, p.username, p.last_seen_at_epoch_millis, p.is_online, " +
            "p.minecraft_locale, p.skin_identifier, p.skin_model, $HAS_ACTIVE_DEVICE_EXPRESSION " +
            "AS has_active_device FROM known_players p $whereClause" +
            "ORDER BY p.username COLLATE NOCASE, p.player_id LIMIT ?"

        return database.read { connection ->
            connection.prepareStatement(sql).use { statement ->
                parameters.forEachIndexed { index, value ->
                    statement.setString(index + 1, value)
                }
                // LIMIT is always the last placeholder; with a query and a cursor there are four
                // string parameters, so the limit binds at index 5.
                statement.setInt(parameters.size + 1, limit)
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(
                                LinkedPlayerCandidate(
                                    player = result.toKnownPlayer(),
                                    hasActiveDevice = result.getInt("has_active_device") != 0,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * A null skin_model maps to null, and an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private fun ResultSet.toKnownPlayer(): KnownPlayer =
        KnownPlayer(
            id = UserId(getString("player_id")),
            username = getString("username"),
            lastSeenAtEpochMillis = getLong("last_seen_at_epoch_millis"),
            online = getInt("is_online") != 0,
            minecraftLocale = getString("minecraft_locale"),
            skinIdentifier = getString("skin_identifier"),
            skinModel = getString("skin_model")?.let(MinecraftSkinModel::valueOf),
        )
}
