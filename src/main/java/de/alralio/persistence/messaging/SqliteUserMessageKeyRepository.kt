/*
 * Keeps each user's message key versions, per-device acknowledgements of those versions and
 * encrypted key grants addressed to devices in SQLite tables. Reads run through database.read and
 * build snapshots from those tables, while every write runs inside database.transaction, so the
 * checks and inserts of one call commit or fail together. Acknowledging a version for a device
 * also deletes that device's pending grant for the same version. Every path that writes grants
 * ends by pruning grants addressed to revoked paired devices.
 */
package de.alralio.persistence.messaging

import de.alralio.application.privatemessaging.keys.UserMessageKeyGrant
import de.alralio.application.privatemessaging.keys.UserMessageKeyRepositoryInterface
import de.alralio.application.privatemessaging.keys.UserMessageKeySnapshot
import de.alralio.application.privatemessaging.keys.UserMessageKeyVersion
import de.alralio.domain.player.UserId
import de.alralio.persistence.SqliteDatabase
import java.sql.Connection

class SqliteUserMessageKeyRepository(private val database: SqliteDatabase) : UserMessageKeyRepositoryInterface {
    override suspend fun snapshot(userId: UserId): UserMessageKeySnapshot = database.read { connection ->
        connection.snapshot(userId)
    }

    /**
     * Builds each snapshot separately on the same read connection, four queries per user; an empty
     * set gives an empty map.
     */
    override suspend fun snapshots(userIds: Set<UserId>): Map<UserId, UserMessageKeySnapshot> = database.read { connection ->
        userIds.associateWith { connection.snapshot(it) }
    }

    /**
     * Returns false without writing when any version row exists for the user. Otherwise the key is
     * stored with whatever version number it carries, and the registering device is acknowledged
     * for it.
     */
    override suspend fun registerFirst(key: UserMessageKeyVersion, deviceId: String): Boolean = database.transaction { connection ->
        // No-op write that takes the write lock first, so the insert after the version read cannot fail as busy.
        connection.createStatement().use { it.executeUpdate("UPDATE user_message_keys SET version = version WHERE 0") }
        val current = connection.currentVersion(key.userId)
        // Only accepted while the user has no key version yet.
        if (current != null) {
            false
        } else {
            connection.insertKey(key)
            // The registering device already holds this version and is acknowledged right away.
            connection.acknowledge(key.userId, deviceId, setOf(key.version))
            true
        }
    }

    /**
     * All checks run before any write, so a false result leaves the tables untouched. Example:
     * with stored versions 1..3, only key.version 4 passes the successor check; 3 or 5 returns
     * false.
     */
    override suspend fun rotate(
        key: UserMessageKeyVersion,
        deviceId: String,
        grants: List<UserMessageKeyGrant>,
    ): Boolean = database.transaction { connection ->
        // No-op write that takes the write lock first, so the writes after the checks cannot fail as busy.
        connection.createStatement().use { it.executeUpdate("UPDATE user_message_keys SET version = version WHERE 0") }
        val current = connection.currentVersion(key.userId) ?: return@transaction false
        // Local CAS: only the successor of the latest version represented on this server is accepted.
        if (current.version != key.version - 1) return@transaction false

        // Rejected when the device already has an acknowledgement or a grant for the current version.
        val hasCurrent = listOf("user_message_key_acknowledgements", "user_message_key_grants").any { table ->
            connection.prepareStatement("SELECT 1 FROM $table WHERE device_id = ? AND version = ?").use { statement ->
                statement.setString(1, deviceId)
                // The lookup binds only device id and version, not the user id.
                statement.setInt(2, current.version)
                // True as soon as one matching row exists; any() stops after the first table that
                // matches, so the grants table is queried only when no acknowledgement row is
                // found.
                statement.executeQuery().use { rows -> rows.next() }
            }
        }
        if (hasCurrent) {
            return@transaction false
        }

        // Only an approved, unrevoked device of this user may rotate.
        val active = connection.prepareStatement(
            "SELECT 1 FROM paired_devices WHERE id = ? AND user_id = ? AND revoked_at_epoch_millis IS NULL AND approved_at_epoch_millis IS NOT NULL",
        ).use { statement ->
            statement.setString(1, deviceId)
            // Binding the user id makes a device paired to a different user fail this check even
            // if it is approved and unrevoked.
            statement.setString(2, key.userId.value)
            statement.executeQuery().use { rows -> rows.next() }
        }
        if (!active) return@transaction false

        // The new version is inserted before the acknowledgement, so the version row exists by the
        // time the rotating device is marked as holding it.
        connection.insertKey(key)
        // The rotating device is acknowledged for the new version within the same transaction.
        connection.acknowledge(key.userId, deviceId, setOf(key.version))
        // Grants are inserted after the acknowledgement, so the grant deletion inside acknowledge
        // does not touch them; conflicting rows are skipped by INSERT OR IGNORE rather than
        // aborting the rotation.
        grants.forEach { connection.insertGrant(it) }
        // The prune has no user filter, so it removes grants of revoked devices for every user,
        // not just this one.
        connection.dropGrantsForInactiveDevices()
        true
    }

    /**
     * Deletes every acknowledgement row of the device regardless of user, then inserts the given
     * set. Example: stored {1, 2} replaced by {2, 3} leaves {2, 3} and deletes the device's grants
     * for 2 and 3. An empty set leaves the device with no acknowledgements.
     */
    override suspend fun replaceAcknowledgements(userId: UserId, deviceId: String, versions: Set<Int>) = database.transaction {
        it.prepareStatement("DELETE FROM user_message_key_acknowledgements WHERE device_id = ?").use { statement ->
            statement.setString(1, deviceId)
            statement.executeUpdate()
        }
        it.acknowledge(userId, deviceId, versions)
    }

    /**
     * The prune runs even for an empty list, so calling this with no grants still clears grants of
     * revoked devices.
     */
    override suspend fun saveGrants(grants: List<UserMessageKeyGrant>) = database.transaction {
        grants.forEach { grant -> it.insertGrant(grant) }
        // Grants addressed to revoked devices are discarded.
        it.dropGrantsForInactiveDevices()
    }

    /**
     * Rows come back in ascending version order; a device with no grants gets an empty list.
     */
    override suspend fun grantsFor(deviceId: String): List<UserMessageKeyGrant> = database.read { connection ->
        connection.prepareStatement(
            "SELECT * FROM user_message_key_grants WHERE device_id = ? ORDER BY version"
        ).use { statement ->
            statement.setString(1, deviceId)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        add(
                            UserMessageKeyGrant(
                                deviceId = rows.getString("device_id"),
                                userId = UserId(rows.getString("user_id")),
                                version = rows.getInt("version"),
                                createdByDeviceId = rows.getString("created_by_device_id"),
                                ephemeralPublicKeyBase64Url = rows.getString("ephemeral_public_key_base64_url"),
                                nonceBase64Url = rows.getString("nonce_base64_url"),
                                ciphertextBase64Url = rows.getString("ciphertext_base64_url"),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns true only when exactly one row was deleted; a ciphertext mismatch deletes nothing
     * and returns false.
     */
    override suspend fun rejectGrant(deviceId: String, version: Int, ciphertext: String): Boolean = database.transaction { connection ->
        // Only the grant with exactly this ciphertext is deleted.
        connection.prepareStatement(
            "DELETE FROM user_message_key_grants WHERE device_id = ? AND version = ? AND ciphertext_base64_url = ?",
        ).use { statement ->
            statement.setString(1, deviceId)
            statement.setInt(2, version)
            statement.setString(3, ciphertext)
            statement.executeUpdate() == 1
        }
    }

    /**
     * Versions are listed in ascending order; acknowledgements and grants are grouped by device
     * from their own tables and filtered by the same user id.
     */
    private fun Connection.snapshot(userId: UserId): UserMessageKeySnapshot {
        val versions = prepareStatement("SELECT * FROM user_message_keys WHERE user_id = ? ORDER BY version").use { statement ->
            statement.setString(1, userId.value)
            statement.executeQuery().use { rows ->
                buildList {
                    while (rows.next()) {
                        add(
                            UserMessageKeyVersion(
                                userId = userId,
                                version = rows.getInt("version"),
                                publicKeyBase64Url = rows.getString("public_key_base64_url"),
                                createdAtEpochMillis = rows.getLong("created_at_epoch_millis"),
                            ),
                        )
                    }
                }
            }
        }
        return UserMessageKeySnapshot(
            versions = versions,
            acknowledgements = versionsByDevice("user_message_key_acknowledgements", userId),
            grants = versionsByDevice("user_message_key_grants", userId),
        )
    }

    /**
     * The table name is spliced into the SQL and is only ever one of the two fixed table names
     * passed from snapshot. Devices with no rows are absent from the map, and duplicate versions
     * collapse into the set.
     */
    private fun Connection.versionsByDevice(table: String, userId: UserId): Map<String, Set<Int>> {
        val snapshot = mutableMapOf<String, MutableSet<Int>>()
        prepareStatement("SELECT device_id, version FROM $table WHERE user_id = ?").use { statement ->
            statement.setString(1, userId.value)
            statement.executeQuery().use { rows ->
                while (rows.next()) {
                    snapshot.getOrPut(rows.getString("device_id")) { mutableSetOf() }.add(rows.getInt("version"))
                }
            }
        }
        return snapshot
    }

    /**
     * Picks the row with the highest version number for the user, or null when the user has none;
     * rotate compares against this value.
     */
    private fun Connection.currentVersion(userId: UserId): UserMessageKeyVersion? = prepareStatement(
        "SELECT version, public_key_base64_url, created_at_epoch_millis FROM user_message_keys WHERE user_id = ? ORDER BY version DESC LIMIT 1",
    ).use { statement ->
        statement.setString(1, userId.value)
        statement.executeQuery().use { rows ->
            if (!rows.next()) null else UserMessageKeyVersion(
                userId = userId,
                version = rows.getInt("version"),
                publicKeyBase64Url = rows.getString("public_key_base64_url"),
                createdAtEpochMillis = rows.getLong("created_at_epoch_millis"),
            )
        }
    }

    private fun Connection.insertKey(key: UserMessageKeyVersion) {
        prepareStatement(
            "INSERT INTO user_message_keys(user_id, version, public_key_base64_url, created_at_epoch_millis) VALUES (?, ?, ?, ?)",
        ).use { statement ->
            statement.setString(1, key.userId.value)
            statement.setInt(2, key.version)
            statement.setString(3, key.publicKeyBase64Url)
            statement.setLong(4, key.createdAtEpochMillis)
            statement.executeUpdate()
        }
    }

    /**
     * Runs two statements per version, and an empty set does nothing. INSERT OR IGNORE makes
     * acknowledging an already-acknowledged version a no-op. The device's grant for that version
     * is then deleted, because the device now holds the version.
     */
    private fun Connection.acknowledge(userId: UserId, deviceId: String, versions: Set<Int>) = versions.forEach { version ->
        prepareStatement("INSERT OR IGNORE INTO user_message_key_acknowledgements(device_id, user_id, version) VALUES (?, ?, ?)").use {
            it.setString(1, deviceId)
            it.setString(2, userId.value)
            it.setInt(3, version)
            it.executeUpdate()
        }
        prepareStatement("DELETE FROM user_message_key_grants WHERE device_id = ? AND version = ?").use {
            it.setString(1, deviceId)
            it.setInt(2, version)
            it.executeUpdate()
        }
    }

    /**
     * Only revoked_at_epoch_millis is checked, so grants to devices that are not yet approved but
     * not revoked are kept.
     */
    private fun Connection.dropGrantsForInactiveDevices() {
        createStatement().use {
            it.executeUpdate(
                "DELETE FROM user_message_key_grants WHERE device_id IN (SELECT id FROM paired_devices WHERE revoked_at_epoch_millis IS NOT NULL)",
            )
        }
    }

    /**
     * INSERT OR IGNORE skips a grant that conflicts with an existing row instead of failing, so
     * saving the same grant twice leaves the first copy in place.
     */
    private fun Connection.insertGrant(grant: UserMessageKeyGrant) {
        prepareStatement(
            """
            INSERT OR IGNORE INTO user_message_key_grants(
                device_id, user_id, version, created_by_device_id,
                ephemeral_public_key_base64_url, nonce_base64_url, ciphertext_base64_url
            ) VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, grant.deviceId)
            statement.setString(2, grant.userId.value)
            statement.setInt(3, grant.version)
            statement.setString(4, grant.createdByDeviceId)
            statement.setString(5, grant.ephemeralPublicKeyBase64Url)
            statement.setString(6, grant.nonceBase64Url)
            statement.setString(7, grant.ciphertextBase64Url)
            statement.executeUpdate()
        }
    }
}

/**
 * Deletes every row tied to one device from the grants, acknowledgements and key-wrap tables,
 * running one parameterised delete per table on the caller's connection.
 */
fun retireDeviceKeys(connection: Connection, deviceId: String) {
    // No transaction is opened here, so the three deletes follow whatever commit mode the caller's
    // connection has.
    listOf(
        "DELETE FROM user_message_key_grants WHERE device_id = ?",
        "DELETE FROM user_message_key_acknowledgements WHERE device_id = ?",
        "DELETE FROM private_message_key_wraps WHERE target = 'device:' || ?",
    ).forEach { statementText ->
        connection.prepareStatement(statementText).use { statement ->
            statement.setString(1, deviceId)
            statement.executeUpdate()
        }
    }
}
