/*
 * Keeps at most one subscription-provider attribution, the subscription reference plus the user it
 * belongs to, under singleton_id 1. load returns null until something has been saved. save
 * upserts, so every later save replaces both fields on that same row.
 */
package de.alralio.persistence.subscriptions

import de.alralio.application.subscriptions.SubscriptionAttributionRepositoryInterface
import de.alralio.application.subscriptions.SubscriptionProviderAttribution
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase

class SqliteSubscriptionAttributionRepository(
    private val database: SqliteDatabase
) : SubscriptionAttributionRepositoryInterface {

    override suspend fun load(): SubscriptionProviderAttribution? = database.read { conn ->
        conn.prepareStatement(
            "SELECT subscription_reference, user_id FROM subscription_provider WHERE singleton_id = 1"
        ).use { stmt ->
            stmt.executeQuery().use { rs ->
                if (rs.next()) {
                    // Column 1 is the subscription reference. Column 2 is the user id, wrapped in
                    // UserId.
                    SubscriptionProviderAttribution(rs.getString(1), UserId(rs.getString(2)))
                } else null
            }
        }
    }

    /**
     * On conflict both fields are overwritten, so the most recent save wins. The old user id is
     * not kept anywhere.
     */
    override suspend fun save(attribution: SubscriptionProviderAttribution) {
        database.transaction { conn ->
            conn.prepareStatement(
                "INSERT INTO subscription_provider(singleton_id, subscription_reference, user_id) VALUES (1, ?, ?)\n" +
                "ON CONFLICT(singleton_id) DO UPDATE SET\n" +
                "    subscription_reference = excluded.subscription_reference, user_id = excluded.user_id"
            ).use { stmt ->
                stmt.setString(1, attribution.subscriptionReference); stmt.setString(2, attribution.userId.value); stmt.executeUpdate()
            }
        }
    }
}
