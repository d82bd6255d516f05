/*
 * Holds billing attempts in a local SQLite outbox until they are reported as delivered. The
 * expected cycle is save to append, pending to fetch a batch, then delivered with each event id
 * once it has been sent. Rows stay until delivered removes them, so pending returns unfinished
 * attempts again.
 */
package de.alralio.persistence.subscriptions

import de.alralio.application.subscriptions.LocalBillingAttempt
import de.alralio.persistence.SqliteDatabase

class SqliteBillingAttemptOutbox(private val database: SqliteDatabase) {

    /**
     * The INSERT has no column list, so the eight parameters must follow the table's declared
     * column order, with occurredAt at 7 and product at 8. pending reads back by the same
     * positions.
     */
    suspend fun save(event: LocalBillingAttempt) {
        database.transaction { conn ->
            conn.prepareStatement(
                "INSERT INTO billing_attempt_outbox VALUES (?,?,?,?,?,?,?,?)"
            ).use { stmt ->
                stmt.setString(1, event.eventId)
                stmt.setString(2, event.requestId)
                stmt.setString(3, event.attemptId)
                stmt.setString(4, event.actorId)
                stmt.setString(5, event.store)
                stmt.setString(6, event.operation)
                stmt.setLong(7, event.occurredAt)
                stmt.setString(8, event.product)
                stmt.executeUpdate()
            }
        }
    }

    /**
     * Rows come oldest first by rowid, at most 50 per call. A backlog of 120 therefore needs three
     * rounds, with delivered called between rounds.
     */
    suspend fun pending(): List<LocalBillingAttempt> = database.read { conn ->
        conn.prepareStatement("SELECT * FROM billing_attempt_outbox ORDER BY rowid LIMIT 50").use { stmt ->
            stmt.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        LocalBillingAttempt(
                            rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6),
                            rs.getLong(7), rs.getString(8)
                        )
                    )
                }
            }
        }
    }

    /**
     * An id that matches no row deletes nothing and raises no error, so repeating the call for the
     * same event does no harm.
     */
    suspend fun delivered(id: String) {
        database.transaction { conn ->
            conn.prepareStatement("DELETE FROM billing_attempt_outbox WHERE event_id=?").use { stmt ->
                stmt.setString(1, id); stmt.executeUpdate()
            }
        }
    }
}
