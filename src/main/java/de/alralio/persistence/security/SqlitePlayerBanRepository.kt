/*
 * Keeps a SQLite table of player bans alongside an in-memory set of the user ids whose ban is
 * still open, so ban checks never touch the database. loadActive fills the set from rows with no
 * unban time. start and end change the table inside a transaction and change the set only after
 * that transaction commits. All three hold one mutex, so set changes follow the same order as the
 * table writes, while history reads the table directly.
 */
package de.alralio.persistence.security

import de.alralio.application.security.bans.PlayerBan
import de.alralio.application.security.bans.PlayerBanRepositoryInterface
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SqlitePlayerBanRepository(private val database: SqliteDatabase) : PlayerBanRepositoryInterface {
    /**
     * Serializes loadActive, start and end, so the read-then-replace of active, such as active +
     * id, cannot lose a concurrent change.
     */
    private val writes = Mutex()

    /**
     * The set is never mutated, only replaced whole. Volatile makes each new set visible to
     * isBanned callers on other threads without locking.
     */
    @Volatile
    private var active: Set<UserId> = emptySet()

    /**
     * Answers from the cached set only, so until loadActive has run it returns false for every
     * user.
     */
    override fun isBanned(userId: UserId): Boolean = active.contains(userId)

    /**
     * Returns the user ids that currently have an active ban.
     */
    override fun activeUserIds(): Set<UserId> = active

    /**
     * Rebuilds the cache from rows whose unban time is still NULL. Holding the mutex keeps a
     * concurrent start or end from being overwritten by an older snapshot.
     */
    suspend fun loadActive() {
        writes.withLock {
            active =
                database.read { connection ->
                    connection
                        .prepareStatement("SELECT user_id FROM player_bans WHERE unbanned_at_epoch_millis IS NULL")
                        .use { statement ->
                            statement.executeQuery().use { rows ->
                                buildSet {
                                    while (rows.next()) {
                                        // If a user has several open rows, the set keeps that id
                                        // only once.
                                        add(UserId(rows.getString("user_id")))
                                    }
                                }
                            }
                        }
                }
        }
    }

    override suspend fun start(ban: PlayerBan): Boolean =
        writes.withLock {
            // Written inside the transaction body and read by afterCommit. It stays false when the
            // insert is skipped, so the cache is left unchanged.
            var started = false
            database.transaction(
                // The cached set is only updated once the insert has been committed.
                afterCommit = { if (started) active = active + ban.userId },
            ) { connection ->
                connection
                    .prepareStatement(
                        """
                        INSERT INTO player_bans(
                            id, user_id, player_name, banned_at_epoch_millis, banned_by_user_id
                        ) VALUES (?, ?, ?, ?, ?)
                        ON CONFLICT DO NOTHING
                        """.trimIndent(),
                    ).use { statement ->
                        statement.setString(1, ban.id)
                        statement.setString(2, ban.userId.value)
                        statement.setNullableString(3, ban.playerName)
                        statement.setLong(4, ban.bannedAt.toEpochMilli())
                        statement.setNullableString(5, ban.bannedBy?.value)
                        // ON CONFLICT DO NOTHING turns a row that breaks a uniqueness rule into 0
                        // updated rows. The result is then false rather than an exception.
                        started = statement.executeUpdate() == 1
                        started
                    }
            }
        }

    override suspend fun end(
        userId: UserId,
        unbannedAt: Instant,
        unbannedBy: UserId?,
    ): Boolean =
        writes.withLock {
            var ended = false
            // The max in the UPDATE keeps the unban time no earlier than the ban time. For
            // example, a ban at 5000 ms ended at 4000 ms stores 5000.
            database.transaction(
                afterCommit = { if (ended) active = active - userId },
            ) { connection ->
                connection
                    .prepareStatement(
                        """
                        UPDATE player_bans SET
                            unbanned_at_epoch_millis = max(?, banned_at_epoch_millis),
                            unbanned_by_user_id = ?
                        WHERE user_id = ? AND unbanned_at_epoch_millis IS NULL
                        """.trimIndent(),
                    ).use { statement ->
                        statement.setLong(1, unbannedAt.toEpochMilli())
                        statement.setNullableString(2, unbannedBy?.value)
                        statement.setString(3, userId.value)
                        // A user with no open ban matches no row, so ended stays false and the id
                        // is not removed from the cache.
                        ended = statement.executeUpdate() > 0
                        ended
                    }
            }
        }

    /**
     * Reads without the mutex. Rows come back oldest ban first, and rowid breaks ties, so bans
     * with equal timestamps keep their insertion order.
     */
    override suspend fun history(userId: UserId): List<PlayerBan> =
        database.read { connection ->
            val sql =
                """
                SELECT id, user_id, player_name, banned_at_epoch_millis, banned_by_user_id,
                unbanned_at_epoch_millis, unbanned_by_user_id
                FROM player_bans WHERE user_id = ? ORDER BY banned_at_epoch_millis, rowid
                """.trimIndent()
            connection.prepareStatement(sql).use { statement ->
                statement.setString(1, userId.value)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) add(rows.toPlayerBan())
                    }
                }
            }
        }

    private fun ResultSet.toPlayerBan(): PlayerBan {
        val id = getString("id")
        val userId = UserId(getString("user_id"))
        val playerName = getString("player_name")
        val bannedAt = Instant.ofEpochMilli(getLong("banned_at_epoch_millis"))
        val bannedBy = getString("banned_by_user_id")?.let(::UserId)
        // getLong yields 0 for SQL NULL, so wasNull must be checked right after it to tell an open
        // ban from one ended at epoch 0.
        val unbannedAtMillis = getLong("unbanned_at_epoch_millis")
        val unbannedAt = if (wasNull()) null else Instant.ofEpochMilli(unbannedAtMillis)
        val unbannedBy = getString("unbanned_by_user_id")?.let(::UserId)
        return PlayerBan(
            id = id,
            userId = userId,
            playerName = playerName,
            bannedAt = bannedAt,
            bannedBy = bannedBy,
            unbannedAt = unbannedAt,
            unbannedBy = unbannedBy,
        )
    }

    private fun PreparedStatement.setNullableString(
        index: Int,
        value: String?,
    ) {
        // Binds an explicit SQL NULL typed as VARCHAR when the value is absent.
        if (value == null) setNull(index, Types.VARCHAR) else setString(index, value)
    }
}
