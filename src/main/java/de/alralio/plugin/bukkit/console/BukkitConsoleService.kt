/*
 * Exposes console access to paired devices: watch, unwatch and history pass straight to the
 * capture stream and history reader, while execute runs a command at most once per user and
 * execution id. Execute validates the id and command, hashes the normalized text and reserves a
 * record under commandLock. Only the caller that created the record checks the admin role,
 * dispatches and completes the record's deferred result. Repeat calls and commandStatus read that
 * stored result, or report IN_PROGRESS while it is pending. Completed records expire after a
 * retention window, and the record map is capped in size.
 */
package de.alralio.plugin.bukkit.console

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.PairedDevice
import de.alralio.apptransport.protocol.console.ConsoleCaptureStream
import de.alralio.apptransport.protocol.console.ConsoleServiceInterface
import de.alralio.apptransport.protocol.console.ConsoleWatchSubscription
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.protocol.console.ConsoleCommandStatus
import de.alralio.protocol.console.ConsoleCommandStatusPayload
import de.alralio.protocol.console.ConsoleHistoryPagePayload
import de.alralio.protocol.console.ExecuteConsoleCommandPayload
import de.alralio.protocol.console.GetConsoleHistoryPayload
import de.alralio.protocol.console.WatchConsolePayload

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

/**
 * nowEpochMillis stamps every status and drives retention, so tests can inject a clock; a false
 * result from dispatchCommand is reported as COMMAND_NOT_FOUND.
 */
internal class BukkitConsoleService(
    private val capture: ConsoleCaptureStream,
    private val historyReader: ConsoleHistoryReader,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val isAdminBeforeDispatch: suspend (PairedDevice) -> Boolean = { it.role == AlraLioRole.ADMIN },
    private val dispatchCommand: suspend (String) -> Boolean,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) : ConsoleServiceInterface {
    // The digest lets a repeated key be matched against the same command text. The result is
    // completed only by the owning call. updatedAtEpochMillis is volatile because the owner writes
    // it outside the lock while purges read it under the lock.
    private data class CommandRecord(
        val digest: String,
        val result: CompletableDeferred<ConsoleCommandStatusPayload>,
        @Volatile var updatedAtEpochMillis: Long
    )

    private val commandLock = Any()
    // Insertion order makes the first completed entry found by trimCommandRecords the oldest one.
    // The map is only touched while commandLock is held.
    private val commands = linkedMapOf<String, CommandRecord>()

    override fun watch(connectionId: String, request: WatchConsolePayload): ConsoleWatchSubscription {
        return capture.watch(connectionId, request)
    }

    override fun unwatch(connectionId: String) {
        capture.unwatch(connectionId)
    }

    override suspend fun history(request: GetConsoleHistoryPayload): ConsoleHistoryPagePayload {
        return historyReader.read(cursor = request.cursor, limit = request.limit)
    }

    override suspend fun execute(
        device: PairedDevice,
        request: ExecuteConsoleCommandPayload
    ): ConsoleCommandStatusPayload {
        // The id is checked before any record exists, so malformed ids never occupy map capacity.
        if (!isValidExecutionId(request.executionId)) {
            return status(request.executionId, ConsoleCommandStatus.REJECTED, "INVALID_EXECUTION_ID")
        }
        val normalized = normalizeCommand(request.command)
            ?: return status(request.executionId, ConsoleCommandStatus.REJECTED, "INVALID_COMMAND")
        val digest = digest(normalized)
        // Ids are scoped per user: the same id "a1" from users u1 and u2 becomes the separate keys
        // "u1:a1" and "u2:a1".
        val key = "${device.userId}:${request.executionId}"
        // Only the first caller for a key runs the command; repeats with the same command share its result.
        val reservation = synchronized(commandLock) {
            purgeExpiredCommands()
            val existing = commands[key]
            if (existing == null) {
                trimCommandRecords()
                // If purging and trimming still leave 1,000 records, a new key is rejected with
                // CAPACITY instead of evicting a pending command.
                if (commands.size >= MAX_COMMAND_RECORDS) {
                    Reservation(null, false, "CAPACITY")
                } else {
                    CommandRecord(digest, CompletableDeferred(), nowEpochMillis()).also { commands[key] = it }
                        .let { Reservation(it, true) }
                }
            } else if (existing.digest != digest) {
                // The same key with a different command digest is refused, so an id cannot be
                // replayed to run other text.
                Reservation(null, false, "EXECUTION_ID_REUSED")
            } else {
                Reservation(existing, false)
            }
        }
        val record = reservation.record
            ?: return status(request.executionId, ConsoleCommandStatus.REJECTED, reservation.rejectionReason)
        // A non-owner does not wait: it gets the stored result, with its original timestamp, or
        // IN_PROGRESS while the owner is still dispatching.
        if (!reservation.isOwner) {
            return if (record.result.isCompleted) record.result.await()
            else status(request.executionId, ConsoleCommandStatus.UNKNOWN, "IN_PROGRESS")
        }
        audit(device, request.executionId, normalized.length, "started", null)
        return try {
            val admin = isAdminBeforeDispatch(device)
            // The && short-circuits, so dispatchCommand is never called for a non-admin, and the
            // reason becomes PERMISSION_REVOKED.
            val dispatched = admin && dispatchCommand(normalized)
            status(
                request.executionId,
                if (dispatched) ConsoleCommandStatus.DISPATCHED else ConsoleCommandStatus.REJECTED,
                if (dispatched) null else if (!admin) "PERMISSION_REVOKED" else "COMMAND_NOT_FOUND"
            ).also {
                // Retention is counted from completion, not from reservation.
                record.updatedAtEpochMillis = it.updatedAtEpochMillis
                record.result.complete(it)
                audit(device, request.executionId, normalized.length, it.status.name.lowercase(), it.reason)
            }
        } catch (error: CancellationException) {
            // The record is still completed before the cancellation is rethrown; purges only
            // remove completed records, so a record left pending would otherwise stay in the map
            // for good.
            status(request.executionId, ConsoleCommandStatus.UNKNOWN, "DISPATCH_INTERRUPTED").also {
                record.updatedAtEpochMillis = it.updatedAtEpochMillis
                record.result.complete(it)
                audit(device, request.executionId, normalized.length, "unknown", it.reason)
            }.also { throw error }
        } catch (error: Exception) {
            // Any other failure leaves it unclear whether the command ran, so the status is
            // UNKNOWN rather than REJECTED.
            status(request.executionId, ConsoleCommandStatus.UNKNOWN, "DISPATCH_FAILED").also {
                record.updatedAtEpochMillis = it.updatedAtEpochMillis
                record.result.complete(it)
                audit(device, request.executionId, normalized.length, "unknown", it.reason)
            }
        }
    }

    override suspend fun commandStatus(
        device: PairedDevice,
        executionId: String
    ): ConsoleCommandStatusPayload = synchronized(commandLock) {
            // The lookup happens under the lock, but await runs outside it; await on a completed
            // deferred returns at once. Unknown or purged keys yield NOT_FOUND.
            purgeExpiredCommands()
            commands["${device.userId}:$executionId"]
        }?.let { if (it.result.isCompleted) it.result.await() else status(executionId, ConsoleCommandStatus.UNKNOWN, "IN_PROGRESS") }
            ?: status(executionId, ConsoleCommandStatus.UNKNOWN, "NOT_FOUND")

    private fun normalizeCommand(raw: String): String? {
        // Only one leading slash is stripped: "  /say hi " becomes "say hi", while "//x" becomes
        // "/x".
        val command = raw.trim().removePrefix("/").trim()
        return command.takeIf {
            it.isNotEmpty() &&
                it.length <= MAX_COMMAND_LENGTH &&
                it.none(Char::isISOControl)
        }
    }

    // isLetterOrDigit also accepts non-ASCII letters and digits.
    private fun isValidExecutionId(value: String): Boolean =
        value.length in 1..MAX_EXECUTION_ID_LENGTH &&
            value.all { character -> character.isLetterOrDigit() || character in "-_." }

    private fun status(
        executionId: String,
        status: ConsoleCommandStatus,
        reason: String?
    ): ConsoleCommandStatusPayload = ConsoleCommandStatusPayload(
        executionId = executionId,
        status = status,
        updatedAtEpochMillis = nowEpochMillis(),
        reason = reason
    )

    private fun digest(command: String): String {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(command.toByteArray(StandardCharsets.UTF_8))
        // Masking with 0xFF gives a value from 0 to 255, so each byte becomes exactly two
        // lowercase hex digits, 64 characters in total.
        return hash.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    private fun audit(
        device: PairedDevice,
        executionId: String,
        commandLength: Int,
        result: String,
        reason: String?
    ) {
        // Only the command length is logged, never its text. Every outcome other than started or
        // dispatched is logged at WARN level.
        diagnostics.record(
            DiagnosticEvent(
                level = if (result == "started" || result == "dispatched") DiagnosticsLevel.INFO else DiagnosticsLevel.WARN,
                category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                name = "console_command_attempt",
                fields = buildMap {
                    put("userId", device.userId.value)
                    put("deviceId", device.id)
                    put("executionId", executionId)
                    put("commandLength", commandLength.toString())
                    put("result", result)
                    reason?.let { put("reason", it) }
                }
            )
        )
    }

    private fun purgeExpiredCommands() {
        val now = nowEpochMillis()
        val iterator = commands.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Pending records are kept whatever their age. A completed record goes once it is more
            // than 600,000 ms past its last update.
            if (
                entry.value.result.isCompleted &&
                now - entry.value.updatedAtEpochMillis > COMMAND_RETENTION_MILLIS
            ) {
                iterator.remove()
            }
        }
    }

    private fun trimCommandRecords() {
        while (commands.size >= MAX_COMMAND_RECORDS) {
            // If no record is completed, the loop stops and leaves the map at the cap.
            val oldest = commands.entries.firstOrNull { it.value.result.isCompleted } ?: return
            commands.remove(oldest.key)
        }
    }

    // A null record means rejection with rejectionReason set. isOwner is true only for the call
    // that created the record.
    private data class Reservation(
        val record: CommandRecord?,
        val isOwner: Boolean,
        val rejectionReason: String? = null
    )

    private companion object {
        const val MAX_COMMAND_LENGTH = 512
        const val MAX_EXECUTION_ID_LENGTH = 128
        const val MAX_COMMAND_RECORDS = 1_000
        const val COMMAND_RETENTION_MILLIS = 600_000L
    }
}
