/*
 * Builds a private Logback context for each call. One parent logger in that context feeds a
 * console appender and a rolling gzip file appender. Each appender has a level filter that reads
 * the configuration provider again on every event, so level changes take effect without rebuilding
 * anything. The returned logger resolves category child loggers inside that context and stops the
 * context when closed.
 */
package de.alralio.observability

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.util.LogbackMDCAdapter
import ch.qos.logback.core.Appender
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.filter.Filter
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy
import ch.qos.logback.core.spi.FilterReply
import ch.qos.logback.core.util.FileSize
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

public class LogbackDiagnosticsLoggerFactory {
  /**
   * Creates an isolated logger whose sink and levels are controlled by [configurationProvider].
   */
  public fun create(
    logDirectory: Path,
    configurationProvider: DiagnosticsConfigurationProviderInterface,
    consoleSink: DiagnosticsConsoleSink? = null,
    includeConsoleStackTraces: Boolean = true,
  ): DiagnosticsLoggerInterface {
    // The directory must exist before the file appender starts and opens its current file.
    Files.createDirectories(logDirectory)
    val context = LoggerContext().apply {
      // The sequence suffix keeps context names distinct when several loggers are created in one
      // process; the first two calls get suffixes 1 and 2.
      name = "$LOGGER_CONTEXT_NAME_PREFIX-${contextSequence.incrementAndGet()}"
      // Each context gets its own MDC adapter instead of sharing one.
      mdcAdapter = LogbackMDCAdapter()
      start()
    }
    try {
      val alraLioLogger = context.getLogger(ALRALIO_LOGGER_NAME).apply {
        // TRACE lets every event reach the appenders, so only their filters decide what is
        // written; child loggers named "de.alralio.<category>" inherit this level.
        level = Level.TRACE
        // Non-additive, so events stop here and never also reach the context's root logger.
        isAdditive = false
        addAppender(
          consoleAppender(context, configurationProvider, consoleSink, includeConsoleStackTraces),
        )
        addAppender(fileAppender(context, logDirectory, configurationProvider))
      }
    } catch (exception: Exception) {
      // If an appender fails to build or start, the half-configured context is stopped before
      // rethrowing so it is not left running.
      context.stop()
      throw exception
    }
    return Slf4jDiagnosticsLogger(
      configurationProvider = configurationProvider,
      loggerProvider = { event ->
        context.getLogger("$ALRALIO_LOGGER_NAME.${event.category.loggerName}")
      },
      closeAction = context::stop,
      accepts = { configuration, _ -> configuration.enabled },
    )
  }

  private fun consoleAppender(
    context: LoggerContext,
    configurationProvider: DiagnosticsConfigurationProviderInterface,
    sink: DiagnosticsConsoleSink?,
    includeStackTraces: Boolean,
  ): Appender<ILoggingEvent> = when (sink) {
    // With no sink, events go to standard output through a pattern encoder; the sink appender
    // takes the stack-trace flag directly instead.
    null -> ConsoleAppender<ILoggingEvent>().apply {
      encoder = encoder(context, includeStackTraces)
    }
    else -> DiagnosticsConsoleSinkAppender(sink, includeStackTraces)
  }.apply {
    this.context = context
    // The console threshold ignores the category and uses only consoleMinimumLevel.
    addFilter(
      levelFilter(context) {
        configurationProvider.current().consoleMinimumLevel
      },
    )
    start()
  }

  private fun fileAppender(
    context: LoggerContext,
    logDirectory: Path,
    configurationProvider: DiagnosticsConfigurationProviderInterface,
  ): RollingFileAppender<ILoggingEvent> {
    val appender = RollingFileAppender<ILoggingEvent>()

    appender.context = context

    appender.file = logDirectory.resolve(CURRENT_LOG_FILE_NAME).toString()

    appender.encoder = encoder(context)

    val rollingPolicy = SizeAndTimeBasedRollingPolicy<ILoggingEvent>()

    rollingPolicy.context = context

    // The policy needs its parent appender to know which active file it rolls.
    rollingPolicy.setParent(appender)

    // %d rolls the file daily, and %i numbers the parts within one day once MAX_FILE_SIZE is
    // reached; the .gz suffix makes Logback compress rolled files.
    rollingPolicy.fileNamePattern =
      logDirectory.resolve("alralio.%d{yyyy-MM-dd}.%i.log.gz").toString()

    rollingPolicy.setMaxFileSize(FileSize.valueOf(MAX_FILE_SIZE))

    rollingPolicy.maxHistory = MAX_HISTORY_DAYS

    rollingPolicy.setTotalSizeCap(FileSize.valueOf(TOTAL_SIZE_CAP))

    rollingPolicy.start()

    // Maps full logger names back to categories so per-category thresholds can be looked up.
    val categoriesByLogger = DiagnosticCategory.entries
      .associateBy { category -> "$ALRALIO_LOGGER_NAME.${category.loggerName}" }

    appender.addFilter(levelFilter(context) { event ->
      val configuration = configurationProvider.current()
      // A category override wins. Events from loggers not in the map, such as the parent logger
      // itself, look up null and fall back to fileMinimumLevel.
      configuration.categoryMinimumLevels[categoriesByLogger[event.loggerName]]
        ?: configuration.fileMinimumLevel
    })

    appender.rollingPolicy = rollingPolicy

    // One object serves as both policies: it decides when to roll and how.
    appender.triggeringPolicy = rollingPolicy

    // Both policies must be assigned before start.
    appender.start()

    return appender
  }

  /**
   * Passes events whose level is equal to or above [minimumLevel].
   */
  private fun levelFilter(
    context: LoggerContext,
    minimumLevel: (ILoggingEvent) -> DiagnosticsLevel,
  ): Filter<ILoggingEvent> = object : Filter<ILoggingEvent>() {
    // The conversion goes by enum name, so DiagnosticsLevel names must match Logback level names.
    // For example, a WARN minimum denies INFO and passes WARN and ERROR.
    override fun decide(event: ILoggingEvent): FilterReply = if (
      event.level.isGreaterOrEqual(Level.valueOf(minimumLevel(event).name))
    ) {
      // NEUTRAL instead of ACCEPT lets any later filters still vote.
      FilterReply.NEUTRAL
    } else {
      FilterReply.DENY
    }
  }.apply {
    this.context = context
    start()
  }

  private fun encoder(
    context: LoggerContext,
    includeStackTraces: Boolean = true,
  ): PatternLayoutEncoder {
    val encoder = PatternLayoutEncoder()

    encoder.context = context

    // %kvp prints the key-values added by Slf4jDiagnosticsLogger, and %nopex suppresses the
    // exception output the layout would otherwise append.
    encoder.pattern = "%d{yyyy-MM-dd'T'HH:mm:ss.SSSXXX} %-5level %logger - %msg %kvp%n" +
      if (includeStackTraces) "%ex" else "%nopex"

    encoder.start()

    return encoder
  }

  private companion object {
    const val CURRENT_LOG_FILE_NAME = "alralio.log"

    const val MAX_FILE_SIZE = "10MB"

    const val MAX_HISTORY_DAYS = 14

    const val LOGGER_CONTEXT_NAME_PREFIX = "alralio-diagnostics"

    const val ALRALIO_LOGGER_NAME = "de.alralio"

    const val TOTAL_SIZE_CAP = "500MB"

    /**
     * This counter is shared by all factory instances, so context names stay unique across the
     * whole process.
     */
    val contextSequence = AtomicLong()
  }
}
