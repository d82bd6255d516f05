/*
 * Wraps another diagnostics logger and reduces each event before forwarding it. Only whitelisted
 * field names pass, and the exception's simple class name is added as errorType. A throwable
 * survives only on ERROR events, and then only as a new throwable whose message holds the class
 * name plus selected metadata while keeping the original stack frames, so the original exception
 * message is not forwarded. close just forwards to the delegate.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import java.sql.SQLException

internal class BukkitDiagnosticsLogger(
    private val delegate: DiagnosticsLoggerInterface,
) : DiagnosticsLoggerInterface {
    override fun record(event: DiagnosticEvent) {
        val safeFields = event.fields.filterKeys(ALLOWED_FIELDS::contains)
        val exception = event.throwable
        val errorType = exception?.javaClass?.simpleName
        // Example: a WARN event with an IOException and fields port and path forwards only port
        // plus errorType=IOException, with no throwable.
        delegate.record(
            event.copy(
                fields = if (errorType.isNullOrEmpty()) safeFields else safeFields + ("errorType" to errorType),
                // Only error events keep a throwable, reduced to class name and selected metadata.
                throwable = if (exception != null && event.level == DiagnosticsLevel.ERROR) sanitizedStackTrace(event, exception) else null,
            ),
        )
    }

    private fun sanitizedStackTrace(event: DiagnosticEvent, exception: Throwable): Throwable {
        val details = buildList {
            add(exception.javaClass.name)
            // messageType is added only for request_failed events and only when that field is set.
            if (event.name == "request_failed") {
                event.fields["messageType"]?.let { add("messageType=$it") }
            }
            if (exception is SQLException) {
                add("sqlErrorCode=${exception.errorCode}")
            }
        }
        // Example: a request_failed event with messageType login and an SQLException with code
        // 1062 gives the message java.sql.SQLException messageType=login sqlErrorCode=1062.
        return Throwable(details.joinToString(" ")).also { copy -> copy.stackTrace = exception.stackTrace }
    }

    override fun close() = delegate.close()

    private companion object {
        val ALLOWED_FIELDS = setOf(
            "errorCode",
            "errorType",
            "eventType",
            "payloadBytes",
            "port",
            "recipientCount",
            "targetUserCount",
            "timeoutMillis",
            "candidateDeviceCount",
            "centralRequestDurationMillis",
            "currentProtocolVersion",
            "deliveryCount",
            "deliveryLimit",
            "droppedKills",
            "hint",
            "inserted",
            "maxConnections",
            "maximumQueueWaitMillis",
            "notificationCount",
            "pluginVersion",
            "pushDeliveryCount",
            "queueCapacity",
            "requiredConfiguration",
            "schemaVersion",
            "serverOnlineMode",
            "skippedByPreferenceCount",
            "usedDeliveries",
        )
    }
}
