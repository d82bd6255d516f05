/*
 * Stores each owner's favorite players as one favorite_players row per pair. Reads go through the
 * database's read helper, and changes go through its transaction helper. setFavorite reports
 * whether a row was actually added or removed, so repeating a call with the same flag returns
 * false.
 */
package de.alralio.persistence.favorites

import de.alralio.application.favorites.FavoritePlayersRepositoryInterface
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

/**
 * SQLite-backed persistence for player favorites, stored as (owner, favorite)
 * rows in the shared [SqliteDatabase].
 */
class SqliteFavoritePlayersRepository(
    private val database: SqliteDatabase,
) : FavoritePlayersRepositoryInterface {

    /**
     * Returns an empty set when the owner has no rows, and any duplicate ids collapse into one
     * entry.
     */
    override suspend fun favorites(ownerId: UserId): Set<UserId> =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT favorite_user_id FROM favorite_players WHERE owner_user_id = ?",
            ).use { statement ->
                statement.setString(1, ownerId.value)
                statement.executeQuery().use { rows ->
                    buildSet {
                        while (rows.next()) {
                            add(UserId(rows.getString("favorite_user_id")))
                        }
                    }
                }
            }
        }

    override suspend fun setFavorite(ownerId: UserId, playerId: UserId, isFavorite: Boolean): Boolean =
        database.transaction { connection ->
            if (isFavorite) {
                // ON CONFLICT DO NOTHING makes re-adding an existing pair a no-op with an update
                // count of 0, so the result is true only for a new pair.
                connection.prepareStatement(
                    "INSERT INTO favorite_players(owner_user_id, favorite_user_id, created_at_epoch_millis) VALUES (?, ?, ?) ON CONFLICT(owner_user_id, favorite_user_id) DO NOTHING",
                ).use { statement ->
                    statement.setString(1, ownerId.value)
                    statement.setString(2, playerId.value)
                    // The timestamp comes from the system clock, and an existing pair keeps its
                    // original value because the conflict skips the insert.
                    statement.setLong(3, System.currentTimeMillis())
                    statement.executeUpdate() == 1
                }
            } else {
                connection.prepareStatement(
                    "DELETE FROM favorite_players WHERE owner_user_id = ? AND favorite_user_id = ?",
                ).use { statement ->
                    statement.setString(1, ownerId.value)
                    statement.setString(2, playerId.value)
                    // Returns true if any row matched, and false when the pair was not stored.
                    statement.executeUpdate() > 0
                }
            }
        }
}
