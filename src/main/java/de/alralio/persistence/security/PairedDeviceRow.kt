/*
 * Maps PairedDevice objects to and from rows of the paired_devices table over JDBC. insert binds
 * each field to a positional parameter in COLUMNS order and writes SQL NULL for absent optional
 * values. read rebuilds a device from the current ResultSet row by column name. Both sides rely on
 * the same encodings: enums stored by name, instants as epoch milliseconds, and the user id as its
 * raw string.
 */
package de.alralio.persistence.security

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.DeviceEncryptionKey
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.PushProvider
import de.alralio.application.security.devices.PushTargetEnvironment
import de.alralio.application.security.devices.PushTargetRegistration
import de.alralio.domain.player.UserId
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types
import java.time.Instant

internal object PairedDeviceRow {
    /**
     * This order fixes parameter indices 1 to 16 in insert. Adding or moving a column means
     * shifting every later index and adding a placeholder.
     */
    const val COLUMNS =
        "id, user_id, name, public_key, device_encryption_key_id, device_encryption_public_key, " +
            "push_provider, push_token, apns_environment, push_registered_at_epoch_millis, " +
            "role, paired_at_epoch_millis, revoked_at_epoch_millis, revocation_reason, " +
            "approved_at_epoch_millis, last_connected_at_epoch_millis"

    fun insert(
        connection: Connection,
        device: PairedDevice,
    ) {
        // The caller supplies the connection and controls its transaction. use closes the
        // statement even when executeUpdate throws.
        connection.prepareStatement(
            "INSERT INTO paired_devices($COLUMNS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        ).use { statement ->
            statement.setString(1, device.id)
            statement.setString(2, device.userId.value)
            statement.setString(3, device.name)
            statement.setString(4, device.publicKey)
            statement.setLong(5, device.encryptionKey.keyId)
            statement.setString(6, device.encryptionKey.publicKeyBase64Url)
            // Optional values are bound as SQL NULL when absent
            device.pushTarget?.let { statement.setString(7, it.provider.name) } ?: statement.setNull(7, Types.VARCHAR)
            device.pushTarget?.let { statement.setString(8, it.token) } ?: statement.setNull(8, Types.VARCHAR)
            // The APNs environment is nullable on its own, so a push target can have a provider
            // and token but still store NULL here.
            device.pushTarget?.apnsEnvironment?.let { statement.setString(9, it.name) } ?: statement.setNull(9, Types.VARCHAR)
            // Instants keep only millisecond precision. An Instant with 1,500,000 nanoseconds past
            // a second is stored as that second plus 1 ms.
            device.pushTarget?.let { statement.setLong(10, it.registeredAt.toEpochMilli()) } ?: statement.setNull(10, Types.INTEGER)
            statement.setString(11, device.role.name)
            statement.setLong(12, device.pairedAt.toEpochMilli())
            device.revokedAt?.let { statement.setLong(13, it.toEpochMilli()) } ?: statement.setNull(13, Types.INTEGER)
            device.revocationReason?.let { statement.setString(14, it) } ?: statement.setNull(14, Types.VARCHAR)
            device.approvedAt?.let { statement.setLong(15, it.toEpochMilli()) } ?: statement.setNull(15, Types.INTEGER)
            device.lastConnectedAt?.let { statement.setLong(16, it.toEpochMilli()) } ?: statement.setNull(16, Types.INTEGER)
            statement.executeUpdate()
        }
    }

    /**
     * A push target exists only when push_token is non-null. In that case push_provider must hold
     * a valid enum name, or valueOf throws. getLong returns 0 for SQL NULL, so a missing
     * registration time would read back as the epoch. The nullable timestamps call wasNull right
     * after their own getLong, which makes it check that same column.
     */
    fun read(resultSet: ResultSet): PairedDevice =
        PairedDevice(
            id = resultSet.getString("id"),
            userId = UserId(resultSet.getString("user_id")),
            name = resultSet.getString("name"),
            publicKey = resultSet.getString("public_key"),
            encryptionKey =
                DeviceEncryptionKey(
                    keyId = resultSet.getLong("device_encryption_key_id"),
                    publicKeyBase64Url = resultSet.getString("device_encryption_public_key"),
                ),
            pushTarget =
                resultSet.getString("push_token")?.let { token ->
                    PushTargetRegistration(
                        provider = PushProvider.valueOf(resultSet.getString("push_provider")),
                        token = token,
                        apnsEnvironment = resultSet.getString("apns_environment")?.let(PushTargetEnvironment::valueOf),
                        registeredAt = Instant.ofEpochMilli(resultSet.getLong("push_registered_at_epoch_millis")),
                    )
                },
            role = AlraLioRole.valueOf(resultSet.getString("role")),
            lastConnectedAt = resultSet.getLong("last_connected_at_epoch_millis").takeUnless { resultSet.wasNull() }?.let(Instant::ofEpochMilli),
            pairedAt = Instant.ofEpochMilli(resultSet.getLong("paired_at_epoch_millis")),
            revokedAt = resultSet.getLong("revoked_at_epoch_millis").takeUnless { resultSet.wasNull() }?.let(Instant::ofEpochMilli),
            revocationReason = resultSet.getString("revocation_reason"),
            approvedAt = resultSet.getLong("approved_at_epoch_millis").takeUnless { resultSet.wasNull() }?.let(Instant::ofEpochMilli),
        )
}
