/*
 * Keeps each user's device-enrollment policy, enrollment keys and paired devices in SQLite, with
 * reads going through database.read and writes through database.transaction. The private helpers
 * isEnabled and ownerOf take the open Connection so their checks run inside the caller's
 * transaction. The policy gates authorizeKey, which binds a public key to one user. register then
 * accepts a device only while its user still owns that unrevoked key and enrollment is still
 * enabled.
 */
package de.alralio.persistence.security

import de.alralio.application.security.devices.DeviceEnrollmentRepositoryInterface
import de.alralio.application.security.devices.PairedDevice
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.Connection

class SqliteDeviceEnrollmentRepository(
    private val database: SqliteDatabase,
) : DeviceEnrollmentRepositoryInterface {

    /**
     * A missing policy row counts as enabled: with no row, !it.next() is true, so only an explicit
     * row with enabled false returns false.
     */
    private fun isEnabled(c: Connection, user: String): Boolean =
        c.prepareStatement("SELECT enabled FROM device_enrollment_policy WHERE user_id = ?").use { s ->
            s.setString(1, user); s.executeQuery().use { !it.next() || it.getBoolean(1) }
        }

    override suspend fun enabled(userId: UserId): Boolean = database.read { isEnabled(it, userId.value) }

    /**
     * Re-enabling leaves previously revoked keys revoked.
     */
    override suspend fun setEnabled(userId: UserId, enabled: Boolean) = database.transaction {
        it.prepareStatement(
            "INSERT INTO device_enrollment_policy(user_id, enabled) VALUES (?, ?) ON CONFLICT(user_id) DO UPDATE SET enabled = excluded.enabled",
        ).use { s -> s.setString(1, userId.value); s.setBoolean(2, enabled); s.executeUpdate() }
        // Disabling revokes all enrollment keys of the user; paired devices are not touched.
        if (!enabled) it.prepareStatement("UPDATE device_enrollment_keys SET revoked = 1 WHERE user_id = ?").use { s ->
            s.setString(1, userId.value); s.executeUpdate()
        }
    }

    override suspend fun authorizeKey(userId: UserId, publicKey: String) = database.transaction { c ->
        // No-op write that takes the write lock first, so the insert after the policy read cannot fail as busy.
        c.createStatement().use { it.executeUpdate("UPDATE device_enrollment_policy SET enabled = enabled WHERE 0") }
        require(isEnabled(c, userId.value));
        // On a duplicate key this insert changes nothing, so the check below decides the outcome.
        c.prepareStatement("INSERT INTO device_enrollment_keys(public_key, user_id) VALUES (?, ?) ON CONFLICT(public_key) DO NOTHING").use {
            it.setString(1, publicKey); it.setString(2, userId.value); it.executeUpdate()
        }
        // This passes when the same user authorizes the same key again, so the call can be
        // repeated. It fails when the key belongs to another user, and also when the key was
        // revoked, since ownerOf then returns null.
        require(ownerOf(c, publicKey) == userId)
    }

    /**
     * Revoked keys are treated as having no owner.
     */
    private fun ownerOf(c: Connection, key: String): UserId? = c.prepareStatement("SELECT user_id FROM device_enrollment_keys WHERE public_key = ? AND revoked = 0").use { s ->
        s.setString(1, key); s.executeQuery().use { if (it.next()) UserId(it.getString(1)) else null }
    }

    override suspend fun owner(publicKey: String): UserId? = database.read { ownerOf(it, publicKey) }

    override suspend fun register(enrollmentPublicKey: String, device: PairedDevice): PairedDevice? = database.transaction { c ->
        // No-op write that takes the database write lock before the policy and key are checked.
        c.createStatement().use { it.executeUpdate("UPDATE device_enrollment_policy SET enabled = enabled WHERE 0") }
        // This returns null when the key is unknown, revoked or owned by someone else, or when the
        // user's enrollment is disabled.
        if (ownerOf(c, enrollmentPublicKey) != device.userId || !isEnabled(c, device.userId.value)) return@transaction null
        // An existing device is matched by user and device public key, not by id.
        val existing = c.prepareStatement(
            "SELECT id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, push_provider, push_token, apns_environment, push_registered_at_epoch_millis, role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, approved_at_epoch_millis, last_connected_at_epoch_millis FROM paired_devices WHERE user_id = ? AND public_key = ?",
        ).use { s -> s.setString(1, device.userId.value); s.setString(2, device.publicKey); s.executeQuery().use { if (it.next()) PairedDeviceRow.read(it) else null } }
        // An already known device is returned as stored only if approved and not revoked;
        // otherwise the result is null and nothing is inserted, so a revoked device cannot re-pair
        // with the same key.
        if (existing != null) return@transaction existing.takeIf { it.revokedAt == null && it.approvedAt != null }
        PairedDeviceRow.insert(c, device); device
    }

    override suspend fun hideRevokedDevice(userId: UserId, deviceId: String) = database.transaction { c ->
        c.prepareStatement("UPDATE paired_devices SET hidden_from_history = 1 WHERE id = ? AND user_id = ? AND revoked_at_epoch_millis IS NOT NULL").use {
            // Fails unless exactly one row changed, that is for an unknown id, another user's
            // device, or a device that is not revoked.
            it.setString(1, deviceId); it.setString(2, userId.value); require(it.executeUpdate() == 1)
        }
    }

    /**
     * Revoked devices stay listed until hidden, and the oldest pairing comes first.
     */
    override suspend fun devices(userId: UserId): List<PairedDevice> = database.read { c ->
        c.prepareStatement(
            "SELECT id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, push_provider, push_token, apns_environment, push_registered_at_epoch_millis, role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, approved_at_epoch_millis, last_connected_at_epoch_millis FROM paired_devices WHERE user_id = ? AND hidden_from_history = 0 ORDER BY paired_at_epoch_millis",
        ).use { s ->
            s.setString(1, userId.value); s.executeQuery().use { rows -> buildList { while (rows.next()) add(PairedDeviceRow.read(rows)) } }
        }
    }
}
