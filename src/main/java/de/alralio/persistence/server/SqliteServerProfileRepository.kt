/*
 * Keeps one row of server profile overrides (name, description and PNG icon) in SQLite and reads
 * it back. Both methods work on the row with singleton_id 1. Repeated saves therefore replace that
 * row instead of adding rows, and load never has to choose among several. Nullable values are
 * bound as typed SQL NULLs through the private PreparedStatement extension at the bottom.
 */
package de.alralio.persistence.server

import de.alralio.application.server.profile.ServerProfileOverrides
import de.alralio.application.server.profile.ServerProfileRepositoryInterface
import de.alralio.persistence.SqliteDatabase
import java.sql.Types

class SqliteServerProfileRepository(
    private val database: SqliteDatabase
) : ServerProfileRepositoryInterface {

    /**
     * With no saved row this returns the default ServerProfileOverrides. Otherwise each column
     * maps to its field, and JDBC's getString and getBytes return null for SQL NULL, so unset
     * overrides stay null.
     */
    override suspend fun load(): ServerProfileOverrides = database.read { connection ->
        connection.prepareStatement(
            "SELECT name_override, description_override, icon_png FROM server_profile_overrides " +
            "WHERE singleton_id = 1"
        ).use { statement ->
            statement.executeQuery().use { results ->
                if (!results.next()) ServerProfileOverrides()
                else ServerProfileOverrides(
                    results.getString("name_override"),
                    results.getString("description_override"),
                    results.getBytes("icon_png")
                )
            }
        }
    }

    override suspend fun save(overrides: ServerProfileOverrides) {
        database.transaction { connection ->
            connection.prepareStatement(
                "INSERT INTO server_profile_overrides(\n" +
                "    singleton_id, name_override, description_override, icon_png, " +
                "updated_at_epoch_millis\n" +
                ") VALUES (1, ?, ?, ?, ?)\n" +
                "ON CONFLICT(singleton_id) DO UPDATE SET\n" +
                "    name_override = excluded.name_override,\n" +
                "    description_override = excluded.description_override,\n" +
                "    icon_png = excluded.icon_png,\n" +
                "    updated_at_epoch_millis = excluded.updated_at_epoch_millis"
            ).use { statement ->
                statement.setNullableString(1, overrides.name)
                statement.setNullableString(2, overrides.description)
                // A null icon is written as a BLOB-typed NULL. The upsert copies every excluded
                // value unconditionally, so saving overrides with iconPng null clears a stored
                // icon instead of keeping it.
                overrides.iconPng?.let { statement.setBytes(3, it) } ?: statement.setNull(3, Types.BLOB)
                // The timestamp is wall-clock time at save, not a value from the overrides object.
                statement.setLong(4, System.currentTimeMillis())
                statement.executeUpdate()
            }
        }
    }
}

/**
 * Binds the string, or a VARCHAR-typed NULL when it is null. For example, name null at index 1
 * becomes setNull(1, VARCHAR).
 */
private fun java.sql.PreparedStatement.setNullableString(index: Int, value: String?) =
    value?.let { setString(index, it) } ?: setNull(index, Types.VARCHAR)
