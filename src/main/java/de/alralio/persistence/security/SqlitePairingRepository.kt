/*
 * Stores and looks up pairing requests in the pairing_requests table of an SQLite database, and
 * marks them consumed. Instants are saved as epoch milliseconds, the role as its enum name and
 * requiresApproval as 1 or 0, and toPairingRequest turns a row back into a PairingRequest. A
 * request counts as active only while it is unconsumed and its expiry is later than the given
 * time. Both lookups and both consume methods apply that same filter, so a request found active
 * can still fail to be consumed if it expires or is consumed first.
 */
package de.alralio.persistence.security

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.pairing.PairingCompletionRepositoryInterface
import de.alralio.application.security.pairing.PairingRepositoryInterface
import de.alralio.application.security.pairing.PairingRequest
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.ResultSet
import java.time.Instant

class SqlitePairingRepository(
    private val database: SqliteDatabase,
) : PairingRepositoryInterface, PairingCompletionRepositoryInterface {
    /**
     * Inserts one new row inside a write transaction, copying each field of the request into its
     * column.
     */
    override suspend fun create(request: PairingRequest) {
        database.transaction { connection ->
            connection.prepareStatement(
                "INSERT INTO pairing_requests(id, user_id, secret_hash, role, expires_at_epoch_millis, consumed_at_epoch_millis, requires_approval) VALUES (?, ?, ?, ?, ?, ?, ?)",
            ).use { statement ->
                statement.setString(1, request.id)
                statement.setString(2, request.userId.value)
                statement.setString(3, request.secretHash)
                statement.setString(4, request.role.name)
                statement.setLong(5, request.expiresAt.toEpochMilli())
                // A null consumedAt is written as SQL NULL rather than 0, because toPairingRequest
                // uses wasNull to tell "not consumed" apart from epoch zero.
                request.consumedAt?.let { statement.setLong(6, it.toEpochMilli()) } ?: statement.setNull(6, java.sql.Types.INTEGER)
                // The boolean is stored as an integer, and toPairingRequest reads any non-zero
                // value back as true.
                statement.setInt(7, if (request.requiresApproval) 1 else 0)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Expiry is compared strictly: a request expiring at 1000 ms is no longer found at now = 1000
     * ms.
     */
    override suspend fun findActiveBySecretHash(
        secretHash: String,
        now: Instant,
    ): PairingRequest? =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT id, user_id, secret_hash, role, expires_at_epoch_millis, consumed_at_epoch_millis, requires_approval FROM pairing_requests WHERE secret_hash = ? AND consumed_at_epoch_millis IS NULL AND expires_at_epoch_millis > ?",
            ).use { statement ->
                statement.setString(1, secretHash)
                statement.setLong(2, now.toEpochMilli())
                statement.executeQuery().use { resultSet ->
                    if (resultSet.next()) {
                        resultSet.toPairingRequest()
                    } else {
                        null
                    }
                }
            }
        }

    override suspend fun findById(pairingRequestId: String): PairingRequest? =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT id, user_id, secret_hash, role, expires_at_epoch_millis, consumed_at_epoch_millis, requires_approval FROM pairing_requests WHERE id = ?",
            ).use { statement ->
                statement.setString(1, pairingRequestId)
                statement.executeQuery().use { resultSet ->
                    if (resultSet.next()) {
                        resultSet.toPairingRequest()
                    } else {
                        null
                    }
                }
            }
        }

    /**
     * The WHERE clause makes this a guarded update: a second call, or a call after expiry, matches
     * no row and returns false, so only one caller can consume a request. The expiry is checked
     * against consumedAt itself.
     */
    override suspend fun consume(pairingRequestId: String, consumedAt: Instant): Boolean =
        database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE pairing_requests SET consumed_at_epoch_millis = ? WHERE id = ? AND consumed_at_epoch_millis IS NULL AND expires_at_epoch_millis > ?",
            ).use { statement ->
                statement.setLong(1, consumedAt.toEpochMilli())
                statement.setString(2, pairingRequestId)
                statement.setLong(3, consumedAt.toEpochMilli())
                statement.executeUpdate() == 1
            }
        }

    // Consumes the request and stores the device in one transaction; the device is only saved if the request was still active.
    override suspend fun consumeAndSaveDevice(
        pairingRequestId: String,
        consumedAt: Instant,
        device: PairedDevice,
    ): Boolean =
        database.transaction { connection ->
            val consumed = connection.prepareStatement(
                "UPDATE pairing_requests SET consumed_at_epoch_millis = ? WHERE id = ? AND consumed_at_epoch_millis IS NULL AND expires_at_epoch_millis > ?",
            ).use { statement ->
                statement.setLong(1, consumedAt.toEpochMilli())
                statement.setString(2, pairingRequestId)
                statement.setLong(3, consumedAt.toEpochMilli())
                statement.executeUpdate() == 1
            }
            // When the guarded update changed no row, the transaction returns false and no device
            // row is written.
            if (!consumed) {
                false
            } else {
                // The insert uses the same connection, so it runs inside the transaction opened
                // above.
                PairedDeviceRow.insert(connection, device)
                true
            }
        }

    /**
     * Maps the current row without moving the cursor, so callers must call next() first.
     * AlraLioRole.valueOf throws if the stored role name is not a known enum constant.
     */
    private fun ResultSet.toPairingRequest() =
        PairingRequest(
            id = getString("id"),
            userId = UserId(getString("user_id")),
            secretHash = getString("secret_hash"),
            expiresAt = Instant.ofEpochMilli(getLong("expires_at_epoch_millis")),
            role = AlraLioRole.valueOf(getString("role")),
            consumedAt = getLong("consumed_at_epoch_millis").takeUnless { wasNull() }?.let(Instant::ofEpochMilli),
            requiresApproval = getInt("requires_approval") != 0,
        )
}
