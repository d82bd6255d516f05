/*
 * Stores each user's single role in a SQLite user_roles table and keeps an in-memory set of admin
 * ids, so admin checks need no query. All role writes and the admin reload run under one mutex.
 * Each write transaction changes the cached set only from its afterCommit callback, so the cache
 * follows committed rows. Until loadAdmins has run, isAdmin answers false for everyone, while
 * roleFor always queries the table without locking.
 */
package de.alralio.persistence.security

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.UserRoleRepositoryInterface
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SqliteUserRoleRepository(
    private val database: SqliteDatabase,
) : UserRoleRepositoryInterface {
    /**
     * Serializes writes and reloads within this instance, so a reload cannot overwrite a newer
     * cache update and claimFirstAdmin's check-then-insert is not interleaved with another write
     * here.
     */
    private val roleWrites = Mutex()

    // In-memory cache of admin user ids, refreshed after each committed role write.
    @Volatile
    private var admins: Set<UserId> = emptySet()

    /**
     * Answers from the cached set alone, without locking.
     */
    fun isAdmin(userId: UserId): Boolean = userId in admins

    suspend fun loadAdmins() {
        roleWrites.withLock {
            admins = database.read { connection ->
                connection.prepareStatement("SELECT user_id FROM user_roles WHERE role = 'ADMIN'").use { statement ->
                    statement.executeQuery().use { rows ->
                        buildSet {
                            while (rows.next()) add(UserId(rows.getString("user_id")))
                        }
                    }
                }
            }
        }
    }

    private fun updateAdmin(userId: UserId, role: AlraLioRole) {
        // Builds a new set instead of mutating the old one, so isAdmin always sees a complete set;
        // e.g. admins {a} with a non-admin role for a becomes {}.
        admins = if (role == AlraLioRole.ADMIN) admins + userId else admins - userId
    }

    override suspend fun roleFor(userId: UserId): AlraLioRole? = database.read { connection ->
        connection.prepareStatement("SELECT role FROM user_roles WHERE user_id = ?").use { statement ->
            statement.setString(1, userId.value)
            statement.executeQuery().use { resultSet ->
                resultSet.next().takeIf { it }?.let { AlraLioRole.valueOf(resultSet.getString("role")) }
            }
        }
    }

    /**
     * Writes initialRole only if the user has no row yet, then returns the stored role, which may
     * differ; an existing ADMIN passed a lower initialRole stays ADMIN.
     */
    override suspend fun ensureRole(userId: UserId, initialRole: AlraLioRole): AlraLioRole = roleWrites.withLock {
        var effectiveRole = initialRole
        database.transaction(
            afterCommit = { updateAdmin(userId, effectiveRole) },
        ) { connection ->
            connection.prepareStatement(
                "INSERT INTO user_roles(user_id, role) VALUES (?, ?) ON CONFLICT(user_id) DO NOTHING",
            ).use { statement ->
                statement.setString(1, userId.value)
                statement.setString(2, initialRole.name)
                statement.executeUpdate()
            }
            connection.prepareStatement("SELECT role FROM user_roles WHERE user_id = ?").use { statement ->
                statement.setString(1, userId.value)
                statement.executeQuery().use { resultSet ->
                    check(resultSet.next()) { "User role was not persisted." }
                    // afterCommit reads this variable, so the cache follows the stored role rather
                    // than initialRole.
                    effectiveRole = AlraLioRole.valueOf(resultSet.getString("role"))
                    effectiveRole
                }
            }
        }
    }

    /**
     * Grants ADMIN only while no admin row exists and returns true only when this call made the
     * grant; an existing row for the user is upgraded.
     */
    override suspend fun claimFirstAdmin(userId: UserId): Boolean = roleWrites.withLock {
        var claimed = false
        database.transaction(
            afterCommit = { if (claimed) updateAdmin(userId, AlraLioRole.ADMIN) },
        ) { connection ->
            // No-op write that takes the write lock first, so the insert after the admin check cannot fail as busy.
            connection.createStatement().use { it.executeUpdate("UPDATE user_roles SET role = role WHERE 0") }
            val adminExists = connection.prepareStatement("SELECT 1 FROM user_roles WHERE role = 'ADMIN' LIMIT 1")
                .use { statement ->
                    statement.executeQuery().use { resultSet -> resultSet.next() }
                }
            if (!adminExists) {
                connection.prepareStatement(
                    "INSERT INTO user_roles(user_id, role) VALUES (?, 'ADMIN') ON CONFLICT(user_id) DO UPDATE SET role = 'ADMIN'",
                ).use { statement ->
                    statement.setString(1, userId.value)
                    statement.executeUpdate()
                }
                claimed = true
            }
            claimed
        }
    }

    override suspend fun setRole(userId: UserId, role: AlraLioRole): Boolean = roleWrites.withLock {
        database.transaction(
            afterCommit = { updateAdmin(userId, role) },
        ) { connection ->
            connection.prepareStatement(
                "INSERT INTO user_roles(user_id, role) VALUES (?, ?) ON CONFLICT(user_id) DO UPDATE SET role = excluded.role WHERE role <> excluded.role",
            ).use { statement ->
                statement.setString(1, userId.value)
                statement.setString(2, role.name)
                // The conflict update is skipped when the role is unchanged, so this is true only
                // for a new row or a real change, though afterCommit still reapplies the role to
                // the cache.
                statement.executeUpdate() == 1
            }
        }
    }
}
