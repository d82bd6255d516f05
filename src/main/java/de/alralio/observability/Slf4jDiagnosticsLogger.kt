/*
 * Filters and prepares each event through DiagnosticEventPolicy, then emits it on the logger
 * chosen by loggerProvider. The event name, every field and any throwable are attached as
 * structured key-values and cause, not formatted into the message text.
 */
package de.alralio.observability

import org.slf4j.Logger
import org.slf4j.spi.LoggingEventBuilder

/**
 * Adapts diagnostics to an SLF4J-compatible facade while preserving exact values in key-values.
 */
public class Slf4jDiagnosticsLogger(
  configurationProvider: DiagnosticsConfigurationProviderInterface,
  private val loggerProvider: (DiagnosticEvent) -> Logger,
  private val closeAction: () -> Unit = {},
  accepts: (DiagnosticsConfiguration, DiagnosticEvent) -> Boolean = DiagnosticsConfiguration::accepts,
) : DiagnosticsLoggerInterface {
  private val policy = DiagnosticEventPolicy(configurationProvider, accepts)

  override fun record(event: DiagnosticEvent) {
    // The policy returns null for rejected events, which are then dropped silently.
    val preparedEvent = policy.prepare(event) ?: return
    builderFor(loggerFor(preparedEvent), preparedEvent.level).apply {
      addKeyValue("event", preparedEvent.name)
      // Sorting by field name keeps the key order stable in every output line.
      preparedEvent.fields.toSortedMap().forEach { (name, value) -> addKeyValue(name, value) }
      preparedEvent.throwable?.let(::setCause)
    }.log("AlraLio: ${preparedEvent.name}")
  }

  // Delegates to the supplied action; the default does nothing.
  override fun close() = closeAction()

  private fun builderFor(logger: Logger, level: DiagnosticsLevel): LoggingEventBuilder = when (level) {
    DiagnosticsLevel.TRACE -> logger.atTrace()
    DiagnosticsLevel.DEBUG -> logger.atDebug()
    DiagnosticsLevel.INFO -> logger.atInfo()
    DiagnosticsLevel.WARN -> logger.atWarn()
    DiagnosticsLevel.ERROR -> logger.atError()
  }

  private fun loggerFor(event: DiagnosticEvent): Logger = loggerProvider(event)
}
