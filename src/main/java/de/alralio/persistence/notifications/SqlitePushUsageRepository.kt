/*
 * Reads per-kind push delivery counts for one quota window from push_delivery_usage, keyed by the
 * window's reset time, inside a read on the shared SqliteDatabase.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.PushUsageRepositoryInterface
import de.alralio.application.push.PushNotificationKind
import de.alralio.persistence.SqliteDatabase

class SqlitePushUsageRepository(private val database: SqliteDatabase) : PushUsageRepositoryInterface {
    /**
     * Zero counts are filtered out in SQL, so a missing key means zero, and an empty map means no
     * usage in that window.
     */
    override suspend fun deliveries(quotaResetsAtEpochMillis: Long): Map<PushNotificationKind, Int> =
        database.read { connection ->
            connection.prepareStatement("SELECT push_kind, deliveries FROM push_delivery_usage WHERE quota_resets_at_epoch_millis = ? AND deliveries > 0").use { statement ->
                statement.setLong(1, quotaResetsAtEpochMillis)
                statement.executeQuery().use { resultSet ->
                    buildMap {
                        while (resultSet.next()) {
                            // A push_kind that matches no enum name is skipped rather than
                            // failing, and if a kind appears in several rows, the last one read
                            // wins.
                            val kind = PushNotificationKind.entries.firstOrNull { it.name == resultSet.getString("push_kind") } ?: continue
                            put(kind, resultSet.getInt("deliveries"))
                        }
                    }
                }
            }
        }
}
