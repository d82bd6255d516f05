/*
 * Keeps player blocks as rows in player_blocks. Unblocking stamps unblocked_at_epoch_millis and
 * unblocked_via on the open row instead of deleting it, so any row whose unblocked time is null is
 * an active block. activeBlocks reads only those open rows. block and unblock each run a single
 * statement inside database.transaction and report whether a row changed.
 */
package de.alralio.persistence.blocking

import de.alralio.application.blocking.PlayerBlock
import de.alralio.application.blocking.PlayerBlockSource
import de.alralio.application.blocking.PlayerBlocksRepositoryInterface
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

class SqlitePlayerBlocksRepository(private val database: SqliteDatabase) : PlayerBlocksRepositoryInterface {
    override suspend fun activeBlocks(): List<PlayerBlock> = database.read { connection ->
        connection.prepareStatement(
            "SELECT owner_user_id, blocked_user_id, blocked_at_epoch_millis FROM player_blocks WHERE unblocked_at_epoch_millis IS NULL",
        ).use { statement ->
            statement.executeQuery().use { rows ->
                buildList {
                    // Only owner, blocked user and block time are read into each PlayerBlock; the
                    // blocked_via and unblock columns stay in the table. With no ORDER BY, the
                    // list order is whatever SQLite returns.
                    while (rows.next()) add(
                        PlayerBlock(
                            UserId(rows.getString("owner_user_id")),
                            UserId(rows.getString("blocked_user_id")),
                            rows.getLong("blocked_at_epoch_millis"),
                        )
                    )
                }
            }
        }
    }

    /**
     * INSERT OR IGNORE makes executeUpdate return 0 rather than throw when a constraint rejects
     * the row, so a refused insert yields false. Which repeated pairs are refused depends on the
     * table's unique constraints.
     */
    override suspend fun block(ownerId: UserId, blockedId: UserId, atEpochMillis: Long, source: PlayerBlockSource): Boolean = database.transaction { connection ->
        connection.prepareStatement(
            "INSERT OR IGNORE INTO player_blocks(owner_user_id, blocked_user_id, blocked_at_epoch_millis, blocked_via) VALUES (?, ?, ?, ?)",
        ).use { statement ->
            statement.setString(1, ownerId.value)
            statement.setString(2, blockedId.value)
            statement.setLong(3, atEpochMillis)
            // The enum name is stored as text, so renaming a PlayerBlockSource constant changes
            // what is written from then on.
            statement.setString(4, source.name)
            statement.executeUpdate() == 1
        }
    }

    override suspend fun unblock(ownerId: UserId, blockedId: UserId, atEpochMillis: Long, source: PlayerBlockSource): Boolean = database.transaction { connection ->
        connection.prepareStatement(
            "UPDATE player_blocks SET unblocked_at_epoch_millis = ?, unblocked_via = ? WHERE owner_user_id = ? AND blocked_user_id = ? AND unblocked_at_epoch_millis IS NULL",
        ).use { statement ->
            statement.setLong(1, atEpochMillis)
            statement.setString(2, source.name)
            statement.setString(3, ownerId.value)
            statement.setString(4, blockedId.value)
            // The check is > 0 rather than == 1 because the filter matches every still-open row
            // for the pair, and all of them are closed at once. false means no open block existed.
            statement.executeUpdate() > 0
        }
    }
}
