package de.alralio.persistence

import de.alralio.application.notifications.outbox.PushOutboxWakeup
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import de.alralio.persistence.migration.SqliteMigrationRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.atomic.AtomicBoolean

class SqliteDatabase(
    private val databasePath: Path,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger
) {
    val pushOutboxWakeup: PushOutboxWakeup = PushOutboxWakeup()

    /**
     * This flag becomes true only after the migration commits. It also serves as the monitor for
     * the initialization lock, so concurrent callers block here and then see true.
     */
    private val initialized = AtomicBoolean(false)
    private val migrationRunner = SqliteMigrationRunner()

    suspend fun initialize() {
        // This unlocked check is a fast path, and the check is repeated inside the synchronized
        // block.
        if (initialized.get()) {
            return
        }

        try {
            val schemaVersion = withContext(Dispatchers.IO) {
                synchronized(initialized) {
                    if (initialized.get()) {
                        // Null means another caller finished migrating while this one waited, so
                        // the elvis return below skips logging a second ready event.
                        return@withContext null
                    }
                    // The parent is null for a bare file name, and then no directory is created.
                    databasePath.parent?.let(Files::createDirectories)
                    openConnection().use { connection ->
                        connection.autoCommit = false
                        try {
                            val migratedVersion = migrationRunner.migrate(connection)
                            connection.commit()
                            initialized.set(true)
                            migratedVersion
                        } catch (exception: Exception) {
                            // Rolling back leaves the initialized flag false, so the next call
                            // retries the whole migration.
                            connection.rollback()
                            throw exception
                        }
                    }
                }
            } ?: return
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "sqlite_database_ready",
                    fields = mapOf(
                        "database" to databasePath.fileName.toString(),
                        "schemaVersion" to schemaVersion.toString()
                    )
                )
            )
        } catch (exception: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "sqlite_database_initialization_failed",
                    fields = mapOf("database" to databasePath.fileName.toString()),
                    throwable = exception
                )
            )
            // The exception is rethrown after it is recorded, so read and transaction callers
            // receive the failure.
            throw exception
        }
    }

    suspend fun <T> read(
        block: (Connection) -> T
    ): T {
        initialize()
        return withContext(Dispatchers.IO) {
            openConnection().use { connection ->
                block(connection)
            }
        }
    }

    suspend fun <T> transaction(
        afterCommit: () -> Unit = {},
        block: (Connection) -> T
    ): T {
        initialize()
        return withContext(Dispatchers.IO) {
            openConnection().use { connection ->
                connection.autoCommit = false
                val result = try {
                    block(connection).also { connection.commit() }
                } catch (exception: Exception) {
                    connection.rollback()
                    throw exception
                }
                // This runs after the commit and outside the try, so if it throws there is no
                // rollback: the data stays committed and the exception still reaches the caller.
                afterCommit()
                result
            }
        }
    }

    private fun openConnection(): Connection {
        val connection = DriverManager.getConnection("jdbc:sqlite:${databasePath.toAbsolutePath()}")
        try {
            connection.createStatement().use { statement ->
                statement.execute("PRAGMA foreign_keys = ON")
                // When another connection holds the lock, this waits up to 5000 ms before failing.
                statement.execute("PRAGMA busy_timeout = 5000")
                statement.execute("PRAGMA journal_mode = WAL")
                statement.execute("PRAGMA synchronous = NORMAL")
            }
        } catch (exception: Exception) {
            runCatching { connection.close() }.exceptionOrNull()?.let(exception::addSuppressed)
            throw exception
        }
        return connection
    }
}
