/*
 * Wraps a block so that an Exception becomes an ERROR-level DiagnosticEvent. recordingFailures
 * records the failure and then rethrows it. swallowingFailures records it at the chosen level and
 * returns normally.
 */
package de.alralio.observability

import java.util.concurrent.CancellationException

inline fun <T> DiagnosticsLoggerInterface.recordingFailures(
    category: DiagnosticCategory,
    name: String,
    fields: Map<String, String>,
    block: () -> T,
): T =
    try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        record(
            DiagnosticEvent(
                level = DiagnosticsLevel.ERROR,
                category = category,
                name = name,
                fields = fields,
                throwable = exception,
            ),
        )
        throw exception
    }

/**
 * With a null receiver the exception is still swallowed, but nothing is recorded. The fields
 * lambda runs only when the block fails.
 */
inline fun DiagnosticsLoggerInterface?.swallowingFailures(
    category: DiagnosticCategory,
    name: String,
    level: DiagnosticsLevel = DiagnosticsLevel.ERROR,
    fields: (Exception) -> Map<String, String> = { emptyMap() },
    block: () -> Unit,
) {
    try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        this?.record(
            DiagnosticEvent(
                level = level,
                category = category,
                name = name,
                fields = fields(exception),
                throwable = exception,
            ),
        )
    }
}
