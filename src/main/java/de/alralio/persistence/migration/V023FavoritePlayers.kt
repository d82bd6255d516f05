/*
 * Creates favorite_players, which links an owner user to each favorite user along with a creation
 * time. The composite key allows each owner-favorite pair only once, while one owner may hold many
 * favorites.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V023FavoritePlayers : SqliteMigration {
    override val version = 23

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE favorite_players (
                    owner_user_id TEXT NOT NULL,
                    favorite_user_id TEXT NOT NULL,
                    created_at_epoch_millis INTEGER NOT NULL,
                    PRIMARY KEY (owner_user_id, favorite_user_id)
                )
                """.trimIndent(),
            )
        }
    }
}
