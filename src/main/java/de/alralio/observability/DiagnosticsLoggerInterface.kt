/*
 * Defines the target for structured events, and its default close does nothing.
 */
package de.alralio.observability

interface DiagnosticsLoggerInterface : AutoCloseable {
    /**
     * Records a structured diagnostic event.
     */
    fun record(event: DiagnosticEvent)

    override fun close() = Unit
}
