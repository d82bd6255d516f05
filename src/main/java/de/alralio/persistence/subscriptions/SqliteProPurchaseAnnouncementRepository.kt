/*
 * Stores pro-purchase announcements and a per-recipient delivery log, so each player receives each
 * announcement once. save records an announcement. undelivered lists the announcements at or after
 * a time that have no delivery row for a given player. markDelivered then writes those rows.
 * Callers are expected to call undelivered, show the results, and then call markDelivered with the
 * same ids, or the same announcements come back again.
 */
package de.alralio.persistence.subscriptions

import de.alralio.application.subscriptions.ProPurchaseAnnouncement
import de.alralio.application.subscriptions.ProPurchaseAnnouncementRepositoryInterface
import de.alralio.application.subscriptions.ProSubscriptionTerm
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

class SqliteProPurchaseAnnouncementRepository(
    private val database: SqliteDatabase
) : ProPurchaseAnnouncementRepositoryInterface {

    override suspend fun save(announcement: ProPurchaseAnnouncement) {
        database.transaction { connection ->
            connection.prepareStatement(
                "INSERT INTO pro_purchase_announcements(id, player_name, term, created_at_epoch_millis) " +
                    "VALUES (?, ?, ?, ?)"
            ).use { statement ->
                statement.setString(1, announcement.id)
                statement.setString(2, announcement.playerName)
                // The term is stored by enum name and may be NULL when the announcement has none.
                statement.setString(3, announcement.term?.name)
                statement.setLong(4, announcement.createdAtEpochMillis)
                statement.executeUpdate()
            }
        }
    }

    /**
     * NOT EXISTS filters out announcements already logged for this recipient, and results are
     * ordered by creation time. Example: announcements at 1000 and 2000, since 1500, and a
     * delivery row for the 2000 one. The 1000 one is excluded by time and the 2000 one by
     * delivery, so the list is empty.
     */
    override suspend fun undelivered(recipient: UserId, sinceEpochMillis: Long): List<ProPurchaseAnnouncement> =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT id, player_name, term, created_at_epoch_millis FROM pro_purchase_announcements a\n" +
                    "WHERE created_at_epoch_millis >= ? AND NOT EXISTS (\n" +
                    "    SELECT 1 FROM pro_purchase_announcement_deliveries d " +
                    "WHERE d.announcement_id = a.id AND d.recipient_id = ?\n" +
                    ")\nORDER BY created_at_epoch_millis"
            ).use { statement ->
                statement.setLong(1, sinceEpochMillis)
                statement.setString(2, recipient.value)
                statement.executeQuery().use { rows ->
                    buildList {
                        while (rows.next()) {
                            // The stored term name is matched against ProSubscriptionTerm.entries
                            // with firstOrNull. An unrecognised name becomes null instead of
                            // throwing, as valueOf would.
                            add(
                                ProPurchaseAnnouncement(
                                    id = rows.getString(1),
                                    playerName = rows.getString(2),
                                    term = rows.getString(3)?.let { value ->
                                        ProSubscriptionTerm.entries.firstOrNull { it.name == value }
                                    },
                                    createdAtEpochMillis = rows.getLong(4)
                                )
                            )
                        }
                    }
                }
            }
        }

    override suspend fun markDelivered(announcementId: String, recipients: Collection<UserId>) {
        // An empty collection returns before opening a transaction or sending an empty batch.
        if (recipients.isEmpty()) return
        database.transaction { connection ->
            connection.prepareStatement(
                "INSERT OR IGNORE INTO pro_purchase_announcement_deliveries(" +
                    "announcement_id, recipient_id) VALUES (?, ?)"
            ).use { statement ->
                recipients.forEach { recipient ->
                    statement.setString(1, announcementId)
                    statement.setString(2, recipient.value)
                    // One batched row per recipient, all sharing the announcement id. INSERT OR
                    // IGNORE makes SQLite skip any row that would break a constraint instead of
                    // failing the whole batch.
                    statement.addBatch()
                }
                statement.executeBatch()
            }
        }
    }
}
