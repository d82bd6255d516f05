/*
 * Discards every event, for callers that need a logger but no output.
 */
package de.alralio.observability

/**
 * Shared logger that accepts events without side effects.
 */
public object NoOpDiagnosticsLogger : DiagnosticsLoggerInterface {
  override fun record(event: DiagnosticEvent) = Unit
}
