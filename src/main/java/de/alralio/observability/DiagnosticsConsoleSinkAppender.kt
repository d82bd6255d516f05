/*
 * Bridges Logback events into a DiagnosticsConsoleSink. start builds the message layout before the
 * appender goes live. append then turns each event into one sink call with a mapped level,
 * rendered text and an optional throwable. stop releases the layout.
 */
package de.alralio.observability

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.ThrowableProxy
import ch.qos.logback.core.AppenderBase

internal class DiagnosticsConsoleSinkAppender(
    private val sink: DiagnosticsConsoleSink,
    private val includeStackTraces: Boolean,
) : AppenderBase<ILoggingEvent>() {

    private lateinit var layout: PatternLayout

    override fun start() {
        layout = PatternLayout().apply {
            context = this@DiagnosticsConsoleSinkAppender.context
            // Renders the message and key-value pairs, while %nopex keeps exception text out of
            // the string because the throwable is passed separately.
            pattern = "%msg %kvp%nopex"
            start()
        }

        super.start()
    }

    override fun append(event: ILoggingEvent) {
        // trimEnd removes the trailing space left when an event has no key-value pairs.
        sink.write(
            level = event.level.toDiagnosticsLevel(),
            loggerName = event.loggerName,
            message = layout.doLayout(event).trimEnd(),
            throwable = if (includeStackTraces) {
                (event.throwableProxy as? ThrowableProxy)?.throwable
            } else {
                null
            },
        )
    }

    override fun stop() {
        super.stop()
        // The layout exists only if start ran, so stopping a never-started appender skips it.
        if (::layout.isInitialized) {
            layout.stop()
        }
    }

    /**
     * Levels between the listed thresholds fall to the next lower one, so anything below DEBUG
     * becomes TRACE.
     */
    private fun Level.toDiagnosticsLevel(): DiagnosticsLevel =
        when {
            isGreaterOrEqual(Level.ERROR) -> DiagnosticsLevel.ERROR
            isGreaterOrEqual(Level.WARN) -> DiagnosticsLevel.WARN
            isGreaterOrEqual(Level.INFO) -> DiagnosticsLevel.INFO
            isGreaterOrEqual(Level.DEBUG) -> DiagnosticsLevel.DEBUG
            else -> DiagnosticsLevel.TRACE
        }
}
