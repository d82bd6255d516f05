/*
 * Records which plugin version last started successfully and, when the new start is an upgrade,
 * writes a PLUGIN_UPDATED event in the same database transaction. recordSuccessfulStart reads the
 * single state row (singleton_id 1) and asks PluginVersionOrder whether the stored version to the
 * new one counts as an upgrade. Only then does it build and insert the event. It always upserts
 * the new version and commit hash afterwards, and returns the event, or null when none was
 * written.
 */
package de.alralio.persistence.updates

import de.alralio.application.updates.PluginVersionOrder
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.persistence.SqliteDatabase
import de.alralio.persistence.events.SqliteServerEventWriter
import java.util.UUID

/**
 * Persistiert das zuletzt erfolgreich gestartete Plugin und schreibt Upgrades als
 * öffentliches `PLUGIN_UPDATED`-Ereignis rein. Die Versionsentscheidung selbst bleibt in der
 * Application-Schicht.
 */
class SqlitePluginVersionRepository(
    private val database: SqliteDatabase,
) {
    suspend fun recordSuccessfulStart(
        version: String,
        commitHash: String?,
        occurredAtEpochMillis: Long,
    ): ServerEventRecord? = database.transaction { connection ->
        // No-op-Update, damit die Transaktion vor dem Lesen bereits schreibt.
        connection.createStatement().use { statement ->
            statement.executeUpdate(
                "UPDATE plugin_version_state SET version = version WHERE singleton_id = 1",
            )
        }
        // No row means this is the first recorded start, so previous is null and no event can be
        // produced.
        val previous = connection.createStatement().use { statement ->
            statement.executeQuery(
                "SELECT version, commit_hash FROM plugin_version_state WHERE singleton_id = 1",
            ).use { resultSet ->
                if (resultSet.next()) {
                    resultSet.getString("version") to resultSet.getString("commit_hash")
                } else {
                    null
                }
            }
        }
        // A missing previous row, an equal version or anything isUpgrade rejects yields null. The
        // state row is still overwritten below.
        val event = previous
            ?.takeIf { (previousVersion, _) -> PluginVersionOrder.isUpgrade(previousVersion, version) }
            ?.let { (previousVersion, previousCommitHash) ->
                ServerEventRecord(
                    id = UUID.randomUUID().toString(),
                    type = ServerEventType.PLUGIN_UPDATED,
                    occurredAtEpochMillis = occurredAtEpochMillis,
                    details = buildMap<String, String> {
                        put("previousVersion", previousVersion)
                        put("version", version)
                        // Commit hash keys are left out of the details when the hash is null,
                        // rather than stored as null values.
                        previousCommitHash?.let { put("previousCommitHash", it) }
                        commitHash?.let { put("commitHash", it) }
                    },
                )
            }
        // Inserting through the same connection commits the event and the new state together, or
        // neither if the transaction fails.
        event?.let { record -> SqliteServerEventWriter.insert(connection, record) }
        // The upsert keeps exactly one row at singleton_id 1. It stores the current version even
        // when no event was written, so the next start compares against this one.
        connection.prepareStatement(
            "INSERT INTO plugin_version_state(singleton_id, version, commit_hash) VALUES (1, ?, ?) " +
                "ON CONFLICT(singleton_id) DO UPDATE SET version = excluded.version, commit_hash = excluded.commit_hash",
        ).use { statement ->
            statement.setString(1, version)
            statement.setString(2, commitHash)
            statement.executeUpdate()
        }
        event
    }
}
