/*
 * Reads and writes per-player command permission overrides stored as (player_id, permission_node,
 * value) rows in SQLite. Rows whose node PlayerCommandPermission.fromNode does not recognise are
 * skipped when read. INHERIT is never stored: setting it deletes the row, so a missing row means
 * the player inherits. Write methods return whether the stored state actually changed.
 */
package de.alralio.persistence.security

import de.alralio.application.security.permissions.PlayerPermissionRepositoryInterface
import de.alralio.domain.player.PermissionValue
import de.alralio.domain.player.PlayerCommandPermission
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.ResultSet

class SqlitePlayerPermissionRepository(
    private val database: SqliteDatabase,
) : PlayerPermissionRepositoryInterface {
    /**
     * Returns only the explicitly stored overrides for one player, and an empty map if there are
     * none.
     */
    override suspend fun getAssignments(playerId: UserId): Map<PlayerCommandPermission, PermissionValue> =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT permission_node, value FROM player_permission_assignments WHERE player_id = ?",
            ).use { statement ->
                statement.setString(1, playerId.value)
                statement.executeQuery().use { rows -> rows.toAssignments() }
            }
        }

    override suspend fun getAssignmentsForPlayers(
        playerIds: Collection<UserId>,
    ): Map<UserId, Map<PlayerCommandPermission, PermissionValue>> {
        // Returning early avoids building "IN ()", which is not valid SQL, and skips opening a
        // connection.
        if (playerIds.isEmpty()) {
            return emptyMap()
        }
        return database.read { connection ->
            val placeholders = playerIds.joinToString(",") { "?" }
            connection.prepareStatement(
                "SELECT player_id, permission_node, value FROM player_permission_assignments WHERE player_id IN (" + placeholders + ")",
            ).use { statement ->
                playerIds.forEachIndexed { index, playerId -> statement.setString(index + 1, playerId.value) }
                statement.executeQuery().use { rows ->
                    buildMap<UserId, MutableMap<PlayerCommandPermission, PermissionValue>> {
                        while (rows.next()) {
                            val permission = PlayerCommandPermission.fromNode(rows.getString("permission_node")) ?: continue
                            val playerId = UserId(rows.getString("player_id"))
                            // PermissionValue.valueOf throws if a stored value is not a known enum
                            // name.
                            getOrPut(playerId) { mutableMapOf() }[permission] = PermissionValue.valueOf(rows.getString("value"))
                        }
                    }
                }
            }
        }
    }

    override suspend fun setAssignment(
        playerId: UserId,
        permission: PlayerCommandPermission,
        value: PermissionValue,
    ): Boolean =
        database.transaction { connection ->
            if (value == PermissionValue.INHERIT) {
                connection.prepareStatement(
                    "DELETE FROM player_permission_assignments WHERE player_id = ? AND permission_node = ?",
                ).use { statement ->
                    statement.setString(1, playerId.value)
                    statement.setString(2, permission.node)
                    statement.executeUpdate() > 0
                }
            } else {
                // The upsert only touches the row when the stored value differs, so the result reports an actual change.
                connection.prepareStatement(
                    "INSERT INTO player_permission_assignments(player_id, permission_node, value) VALUES (?, ?, ?) ON CONFLICT(player_id, permission_node) DO UPDATE SET value = excluded.value WHERE value <> excluded.value",
                ).use { statement ->
                    statement.setString(1, playerId.value)
                    statement.setString(2, permission.node)
                    statement.setString(3, value.name)
                    // A new row or a changed value counts 1 row; storing ALLOW over an existing
                    // ALLOW fails the WHERE, updates 0 rows and returns false.
                    statement.executeUpdate() == 1
                }
            }
        }

    /**
     * Walks the whole result set, so it must be handed a fresh cursor; a later row for the same
     * permission would overwrite an earlier one.
     */
    private fun ResultSet.toAssignments(): Map<PlayerCommandPermission, PermissionValue> =
        buildMap {
            while (next()) {
                val permission = PlayerCommandPermission.fromNode(getString("permission_node")) ?: continue
                put(permission, PermissionValue.valueOf(getString("value")))
            }
        }
}
