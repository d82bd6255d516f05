/*
 * Creates user_roles as schema version 9 and gives each user one role taken from their unrevoked
 * paired devices: ADMIN if any of them has role ADMIN, otherwise USER.
 */
package de.alralio.persistence.migration

import java.sql.Connection

object V009UserRoles : SqliteMigration {
    override val version: Int = 9

    override fun migrate(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                "CREATE TABLE user_roles (user_id TEXT PRIMARY KEY NOT NULL, role TEXT NOT NULL)"
            )
            // GROUP BY yields one row per user, as the primary key requires. Users whose devices
            // are all revoked get no row.
            statement.execute(
                "INSERT INTO user_roles(user_id, role) SELECT user_id, CASE WHEN MAX(CASE WHEN role = 'ADMIN' THEN 1 ELSE 0 END) = 1 THEN 'ADMIN' ELSE 'USER' END FROM paired_devices WHERE revoked_at_epoch_millis IS NULL GROUP BY user_id"
            )
        }
    }
}
