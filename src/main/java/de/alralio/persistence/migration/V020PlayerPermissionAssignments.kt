/*
 * Creates player_permission_assignments, which holds one text value per player and permission
 * node. The composite primary key makes a second row for the same player_id and permission_node
 * fail instead of adding a duplicate.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal object V020PlayerPermissionAssignments : SqliteMigration {
    override val version: Int = 20

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE player_permission_assignments (
                    player_id TEXT NOT NULL,
                    permission_node TEXT NOT NULL,
                    value TEXT NOT NULL,
                    PRIMARY KEY (player_id, permission_node)
                )
                """.trimIndent(),
            )
        }
    }
}
