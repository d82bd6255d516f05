/*
 * Persists paired devices in SQLite and keeps a write-through cache of them keyed by device id.
 * Every change runs its SQL in a transaction first, and the cached copy is patched only after that
 * commits, mostly only when the update matched the row. findById fills the cache lazily, while
 * loadExisting fills it from every stored row; all() reads nothing but the cache. Changing or
 * clearing a push target also suppresses pending push-outbox entries whose stored target no longer
 * matches an active device.
 */
package de.alralio.persistence.security

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.PushTargetRegistration
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import de.alralio.persistence.messaging.retireDeviceKeys
import java.sql.Connection
import java.sql.ResultSet
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class SqliteDeviceRepository(private val database: SqliteDatabase) : DeviceRepositoryInterface {
    /**
     * Holds revoked devices as well as active ones, since loadExisting caches every row. Entries
     * are only added or patched after the matching SQL has run, so a failed transaction leaves the
     * cache as it was.
     */
    private val knownDevices = ConcurrentHashMap<String, PairedDevice>()

    /**
     * Only an approved, unrevoked device owned by userId can be renamed; for a pending device,
     * another user's device or a revoked one, no row matches and the result is false.
     */
    override suspend fun rename(deviceId: String, userId: UserId, name: String): Boolean {
        val updated = database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE paired_devices SET name = ? WHERE id = ? AND user_id = ? AND revoked_at_epoch_millis IS NULL AND approved_at_epoch_millis IS NOT NULL",
            ).use { statement ->
                statement.setString(1, name)
                statement.setString(2, deviceId)
                statement.setString(3, userId.value)
                statement.executeUpdate() == 1
            }
        }
        // computeIfPresent leaves uncached devices alone; findById later loads them with the new
        // name from the table.
        if (updated) knownDevices.computeIfPresent(deviceId) { _, device -> device.copy(name = name) }
        return updated
    }

    /**
     * Revoked rows are skipped by the WHERE clause, and an unknown id completes without error; the
     * cache is patched only when a row matched.
     */
    override suspend fun markConnected(deviceId: String, at: Instant) {
        val updated = database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE paired_devices SET last_connected_at_epoch_millis = ? " +
                    "WHERE id = ? AND revoked_at_epoch_millis IS NULL",
            ).use { statement ->
                statement.setLong(1, at.toEpochMilli())
                statement.setString(2, deviceId)
                statement.executeUpdate() == 1
            }
        }
        if (updated) knownDevices.computeIfPresent(deviceId) { _, device -> device.copy(lastConnectedAt = at) }
    }

    /**
     * The cache is written only after the insert transaction returns, so an insert that throws
     * leaves no cached entry.
     */
    override suspend fun save(device: PairedDevice) {
        database.transaction { connection -> PairedDeviceRow.insert(connection, device) }
        knownDevices[device.id] = device
    }

    /**
     * A cache hit returns without touching the database. A miss queries the table and caches the
     * found device. A null result is not cached, so repeated lookups of an unknown id query again
     * each time.
     */
    override suspend fun findById(deviceId: String): PairedDevice? =
        knownDevices[deviceId] ?: database.read { connection ->
            connection.prepareStatement(
                "SELECT id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, push_provider, push_token, apns_environment, push_registered_at_epoch_millis, role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, approved_at_epoch_millis, last_connected_at_epoch_millis FROM paired_devices WHERE id = ?",
            ).use { statement ->
                statement.setString(1, deviceId)
                // takeIf(ResultSet::next) moves to the first row; an empty result yields null
                // instead of reading columns.
                statement.executeQuery().use { it.takeIf(ResultSet::next)?.let(PairedDeviceRow::read) }
            }
        }?.also { device -> knownDevices[device.id] = device }

    /**
     * Reads the table directly, not the cache, and includes unapproved devices; only revoked ones
     * are filtered out.
     */
    override suspend fun activeDevices(): List<PairedDevice> =
        database.read { connection ->
            connection.prepareStatement(
                "SELECT id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, push_provider, push_token, apns_environment, push_registered_at_epoch_millis, role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, approved_at_epoch_millis, last_connected_at_epoch_millis FROM paired_devices WHERE revoked_at_epoch_millis IS NULL ORDER BY paired_at_epoch_millis",
            ).use { statement -> statement.executeQuery().use { buildList { while (it.next()) add(PairedDeviceRow.read(it)) } } }
        }

    override suspend fun activeMessageDevicesByUserIds(userIds: Set<UserId>): List<PairedDevice> {
        // An empty set would produce "IN ()", which is not valid SQL, so it returns before
        // building the query.
        if (userIds.isEmpty()) return emptyList()

        // Builds one placeholder per user, e.g. three ids give "?,?,?". They are bound below at
        // 1-based positions in the set's iteration order.
        val placeholders = userIds.joinToString(",") { "?" }
        return database.read { connection ->
            connection.prepareStatement(
                "SELECT id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, push_provider, push_token, apns_environment, push_registered_at_epoch_millis, role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, approved_at_epoch_millis, last_connected_at_epoch_millis FROM paired_devices WHERE revoked_at_epoch_millis IS NULL AND device_encryption_public_key IS NOT NULL AND user_id IN (" +
                    placeholders + ") ORDER BY paired_at_epoch_millis, id",
            ).use { statement ->
                userIds.forEachIndexed { index, userId -> statement.setString(index + 1, userId.value) }
                // Devices without an encryption public key are excluded. Ordering by id after
                // paired time makes ties deterministic.
                statement.executeQuery().use { resultSet ->
                    buildList { while (resultSet.next()) add(PairedDeviceRow.read(resultSet)) }
                }
            }
        }
    }

    /**
     * Overwrites existing cache entries with the stored rows, including revoked devices.
     */
    suspend fun loadExisting() {
        database.read { connection ->
            connection.prepareStatement(
                "SELECT id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, push_provider, push_token, apns_environment, push_registered_at_epoch_millis, role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, approved_at_epoch_millis, last_connected_at_epoch_millis FROM paired_devices ORDER BY paired_at_epoch_millis",
            ).use { statement ->
                statement.executeQuery().use { resultSet ->
                    buildList { while (resultSet.next()) add(PairedDeviceRow.read(resultSet)) }
                }
            }
        }.forEach { device -> knownDevices[device.id] = device }
    }

    /**
     * Devices that were never loaded, saved or found by id are missing from this list.
     */
    fun all(): List<PairedDevice> = knownDevices.values.sortedBy(PairedDevice::pairedAt)

    /**
     * Revoking an already revoked device matches no row and returns false, so the first revocation
     * time and reason are kept.
     */
    override suspend fun revoke(deviceId: String, revokedAt: Instant, reason: String): Boolean {
        val revoked = database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE paired_devices SET revoked_at_epoch_millis = ?, revocation_reason = ? WHERE id = ? AND revoked_at_epoch_millis IS NULL",
            ).use { statement ->
                statement.setLong(1, revokedAt.toEpochMilli())
                statement.setString(2, reason)
                statement.setString(3, deviceId)
                // retireDeviceKeys runs on the same connection only when the row changed, so key
                // retirement commits or rolls back together with the revocation.
                statement.executeUpdate() == 1
            }.also { updated -> if (updated) retireDeviceKeys(connection, deviceId) }
        }
        if (revoked) knownDevices.computeIfPresent(deviceId) { _, device -> device.copy(revokedAt = revokedAt, revocationReason = reason) }
        return revoked
    }

    /**
     * Approval happens at most once: a second call returns false and keeps the first approvedAt.
     * Revocation is not checked here.
     */
    override suspend fun approve(deviceId: String, approvedAt: Instant): Boolean {
        val approved = database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE paired_devices SET approved_at_epoch_millis = ? " +
                    "WHERE id = ? AND approved_at_epoch_millis IS NULL",
            ).use { statement ->
                statement.setLong(1, approvedAt.toEpochMilli())
                statement.setString(2, deviceId)
                statement.executeUpdate() == 1
            }
        }
        if (approved) knownDevices.computeIfPresent(deviceId) { _, device -> device.copy(approvedAt = approvedAt) }
        return approved
    }

    /**
     * The role <> ? condition skips rows that already have the role. Afterwards every cached,
     * unrevoked device of the user is given the role.
     */
    override suspend fun updateRolesForUser(userId: UserId, role: AlraLioRole) {
        database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE paired_devices SET role = ? WHERE user_id = ? AND revoked_at_epoch_millis IS NULL AND role <> ?",
            ).use { statement ->
                statement.setString(1, role.name)
                statement.setString(2, userId.value)
                statement.setString(3, role.name)
                statement.executeUpdate()
            }
        }
        knownDevices.replaceAll { _, device ->
            if (device.userId == userId && device.revokedAt == null) device.copy(role = role) else device
        }
    }

    /**
     * A null pushTarget clears the device's target. A non-null one is also taken away from other
     * active devices, so a provider/token pair belongs to at most one active device.
     */
    override suspend fun updatePushTarget(
        deviceId: String,
        pushTarget: PushTargetRegistration?,
    ): Boolean {
        val updated = database.transaction { connection ->
            if (pushTarget != null) {
                // Release this token from any other active device that still holds it
                connection.prepareStatement(
                    "UPDATE paired_devices SET push_provider = NULL, push_token = NULL, apns_environment = NULL, push_registered_at_epoch_millis = NULL WHERE id <> ? AND revoked_at_epoch_millis IS NULL AND push_provider = ? AND push_token = ?",
                ).use { statement ->
                    statement.setString(1, deviceId)
                    statement.setString(2, pushTarget.provider.name)
                    statement.setString(3, pushTarget.token)
                    statement.executeUpdate()
                }
            }
            // Runs in the same transaction as the release step. It writes only an unrevoked
            // device, and true means exactly one row changed.
            connection.prepareStatement(
                "UPDATE paired_devices SET push_provider = ?, push_token = ?, apns_environment = ?, push_registered_at_epoch_millis = ? WHERE id = ? AND revoked_at_epoch_millis IS NULL",
            ).use { statement ->
                if (pushTarget != null) {
                    statement.setString(1, pushTarget.provider.name)
                } else {
                    statement.setNull(1, java.sql.Types.VARCHAR)
                }
                if (pushTarget != null) {
                    statement.setString(2, pushTarget.token)
                } else {
                    statement.setNull(2, java.sql.Types.VARCHAR)
                }
                // The APNs environment is optional even when a target is given, so it is
                // null-checked on its own.
                val apnsEnvironment = pushTarget?.apnsEnvironment
                if (apnsEnvironment != null) {
                    statement.setString(3, apnsEnvironment.name)
                } else {
                    statement.setNull(3, java.sql.Types.VARCHAR)
                }
                if (pushTarget != null) {
                    statement.setLong(4, pushTarget.registeredAt.toEpochMilli())
                } else {
                    // A cleared registration time is bound as an SQL NULL of integer type.
                    statement.setNull(4, java.sql.Types.INTEGER)
                }
                statement.setString(5, deviceId)
                statement.executeUpdate() == 1
            }.also { changed ->
                if (changed) {
                    // The suppression time is the new registration time, or the current clock when
                    // the target is being cleared.
                    suppressStaleDeliveries(
                        connection,
                        pushTarget?.registeredAt?.toEpochMilli() ?: System.currentTimeMillis(),
                    )
                }
            }
        }
        // The cache mirrors both SQL steps: it sets the target on this device and drops the same
        // provider/token from other cached active devices.
        if (updated) {
            knownDevices.computeIfPresent(deviceId) { _, device ->
                device.copy(pushTarget = pushTarget)
            }
            if (pushTarget != null) {
                knownDevices.replaceAll { id, device ->
                    val target = device.pushTarget
                    if (
                        id != deviceId &&
                        device.revokedAt == null &&
                        target != null &&
                        target.provider == pushTarget.provider &&
                        target.token == pushTarget.token
                    ) {
                        device.copy(pushTarget = null)
                    } else {
                        device
                    }
                }
            }
        }
        return updated
    }

    /**
     * This is a compare-and-clear: the target is removed only while the stored token still equals
     * expectedToken, so a newer registration is not wiped. Revocation is not checked.
     */
    override suspend fun clearPushTarget(deviceId: String, expectedToken: String): Boolean {
        val cleared = database.transaction { connection ->
            connection.prepareStatement(
                "UPDATE paired_devices SET push_provider = NULL, push_token = NULL, apns_environment = NULL, push_registered_at_epoch_millis = NULL WHERE id = ? AND push_token = ?",
            ).use { statement ->
                statement.setString(1, deviceId)
                statement.setString(2, expectedToken)
                statement.executeUpdate() == 1
            }.also { changed ->
                if (changed) suppressStaleDeliveries(connection, System.currentTimeMillis())
            }
        }
        if (cleared) knownDevices.computeIfPresent(deviceId) { _, device -> device.copy(pushTarget = null) }
        return cleared
    }

    /**
     * Suppresses every PENDING outbox row in the table, not just this device's. A row is
     * suppressed when no active device matches its recipient, provider, token, APNs environment
     * and encryption key id. IS compares NULL as equal, so rows with no APNs environment can still
     * match; with = they never would.
     */
    private fun suppressStaleDeliveries(
        connection: Connection,
        suppressedAtEpochMillis: Long,
    ) {
        connection.prepareStatement(
            """
            UPDATE push_outbox
            SET state = 'SUPPRESSED',
                suppressed_at_epoch_millis = ?
            WHERE state = 'PENDING'
              AND NOT EXISTS (
                  SELECT 1
                  FROM paired_devices
                  WHERE id = push_outbox.recipient_device_id
                    AND revoked_at_epoch_millis IS NULL
                    AND push_provider = push_outbox.push_provider
                    AND push_token = push_outbox.push_token
                    AND apns_environment IS push_outbox.apns_environment
                    AND device_encryption_key_id = push_outbox.encryption_key_id
              )
            """.trimIndent(),
        ).use { statement ->
            statement.setLong(1, suppressedAtEpochMillis)
            statement.executeUpdate()
        }
    }
}
