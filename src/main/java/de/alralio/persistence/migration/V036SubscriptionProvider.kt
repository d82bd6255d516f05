/*
 * Creates a table that can hold at most one row, because the CHECK pins the primary key to 1. No
 * row is inserted here, so the table stays empty until one is written, and a second insert with
 * key 1 fails.
 */
package de.alralio.persistence.migration

import java.sql.Connection

/**
 * Holds the single subscription reference and the user it belongs to.
 */
internal object V036SubscriptionProvider : SqliteMigration {
    override val version = 36

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE subscription_provider (
                    singleton_id INTEGER PRIMARY KEY NOT NULL CHECK (singleton_id = 1),
                    subscription_reference TEXT NOT NULL,
                    user_id TEXT NOT NULL
                )
                """.trimIndent(),
            )
        }
    }
}
