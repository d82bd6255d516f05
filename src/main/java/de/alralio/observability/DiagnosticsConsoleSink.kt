/*
 * Receives each formatted log entry with its level, logger name and throwable.
 */
package de.alralio.observability

fun interface DiagnosticsConsoleSink {
    fun write(
        level: DiagnosticsLevel,
        loggerName: String,
        message: String,
        throwable: Throwable?,
    )
}
