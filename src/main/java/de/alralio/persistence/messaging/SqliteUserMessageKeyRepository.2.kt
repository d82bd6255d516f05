/*
 * Deletes every row tied to one device from the grants, acknowledgements and key-wrap tables,
 * running one parameterised delete per table on the caller's connection.
 */
package de.alralio.persistence.messaging

import java.sql.Connection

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
