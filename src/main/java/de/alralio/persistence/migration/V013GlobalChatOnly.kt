/*
 * Rebuilds chat_messages as schema version 13 to keep only global chat. The old table is renamed,
 * a new one without a target column is created, and rows with target_type GLOBAL are copied over.
 * All other rows are discarded along with the old table.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V013GlobalChatOnly : SqliteMigration {
    override val version: Int = 13

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute("ALTER TABLE chat_messages RENAME TO chat_messages_v12")
            statement.execute(
                """
                CREATE TABLE chat_messages (
                    id TEXT PRIMARY KEY NOT NULL,
                    sender_id TEXT NOT NULL,
                    text TEXT NOT NULL,
                    sent_at_epoch_millis INTEGER NOT NULL
                )
                """.trimIndent()
            )
            statement.execute(
                """
                INSERT INTO chat_messages(id, sender_id, text, sent_at_epoch_millis)
                SELECT id, sender_id, text, sent_at_epoch_millis
                FROM chat_messages_v12
                WHERE target_type = 'GLOBAL'
                """.trimIndent()
            )
            // Dropping the renamed table also drops any indexes still attached to it, so no index
            // name can clash with the one created below.
            statement.execute("DROP TABLE chat_messages_v12")
            statement.execute(
                "CREATE INDEX idx_chat_messages_sent_at ON chat_messages(sent_at_epoch_millis)"
            )
        }
    }
}
