/*
 * Sends each event to every delegate in declaration order, and closes them in the opposite order.
 * If one delegate throws, the ones after it are skipped.
 */
package de.alralio.observability

/** Sends one diagnostic event to several loggers. */
class CompositeDiagnosticsLogger(
  private vararg val delegates: DiagnosticsLoggerInterface,
) : DiagnosticsLoggerInterface {
  /** Records an event with each delegate in order. */
  override fun record(event: DiagnosticEvent) {
    delegates.forEach { logger -> logger.record(event) }
  }

  /** Closes delegates in reverse order. */
  override fun close() {
    // Walks indices from last to first, so the delegate listed first is closed last.
    for (index in delegates.indices.reversed()) {
      delegates[index].close()
    }
  }
}
