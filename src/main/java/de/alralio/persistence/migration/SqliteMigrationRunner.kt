/*
 * Brings a SQLite database up to the newest schema by running each registered migration it has not
 * yet applied. Construction checks that the versions run 1..n in order. migrate then creates the
 * schema_metadata table if needed, reads the stored version, and applies every newer migration in
 * list order. After each step it writes that step's version back.
 */
package de.alralio.persistence.migration

import java.sql.Connection

internal class SqliteMigrationRunner(
    private val migrations: List<SqliteMigration> = SqliteMigrations.all,
) {
    /**
     * For example, versions [1, 2, 4] or [2, 1] fail here. An empty list passes, and latestVersion
     * is then 0.
     */
    init {
        val versions = migrations.map { it.version }
        require(versions == (1..migrations.size).toList()) {
            "SQLite migrations must be contiguous and ordered from version 1: $versions"
        }
    }

    val latestVersion =
        migrations.lastOrNull()?.version ?: 0

    fun migrate(connection: Connection): Int {
        createSchemaMetadata(connection)
        val currentVersion = readSchemaVersion(connection)
        // If a database already records a version above latestVersion, for example 54 when the
        // last migration is 53, this check fails and nothing runs.
        require(currentVersion in 0..latestVersion) {
            "Unsupported AlraLio SQLite schema version: $currentVersion"
        }

        // With a stored version of 5 and a latest of 53, migrations 6 through 53 run in order.
        migrations
            .asSequence()
            .filter { migration -> migration.version > currentVersion }
            .forEach { migration ->
                migration.migrate(connection)
                // The version is saved after every step, so if a migration throws, the stored
                // version stays at the last step that completed.
                setSchemaVersion(connection, migration.version)
            }

        // This returns latestVersion even when no migration ran.
        return latestVersion
    }

    private fun createSchemaMetadata(connection: Connection) {
        connection.createStatement().use { statement ->
            statement.execute(
                """
                CREATE TABLE IF NOT EXISTS schema_metadata (
                    key TEXT PRIMARY KEY NOT NULL,
                    value TEXT NOT NULL
                )
                """.trimIndent(),
            )
        }
    }

    private fun setSchemaVersion(
        connection: Connection,
        version: Int,
    ) {
        // The upsert keeps a single schema_version row, inserting it on the first run and
        // overwriting it afterwards.
        connection.prepareStatement(
            "INSERT INTO schema_metadata(key, value) VALUES ('schema_version', ?) " +
                "ON CONFLICT(key) DO UPDATE SET value = excluded.value",
        ).use { statement ->
            statement.setString(1, version.toString())
            statement.executeUpdate()
        }
    }

    /**
     * A missing schema_version row, as on a fresh database, counts as version 0, so every
     * migration runs.
     */
    private fun readSchemaVersion(connection: Connection): Int =
        connection
            .prepareStatement("SELECT value FROM schema_metadata WHERE key = 'schema_version'")
            .use { statement ->
                statement.executeQuery().use { resultSet ->
                    if (resultSet.next()) resultSet.getInt("value") else 0
                }
            }
}
