/*
 * Copies every event that reaches the server's Log4j2 root logger into a ConsoleCaptureStream. The
 * factory binds to the current logger context and fails fast when that context is not Log4j2.
 * attach then starts the appender and registers it on the root logger, and close undoes these
 * steps in reverse order. An AtomicBoolean guards both calls, so repeated or concurrent calls
 * register or remove the appender at most once.
 */
package de.alralio.plugin.bukkit.console

import de.alralio.apptransport.protocol.console.ConsoleCaptureStream
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property

class Log4jConsoleAppender private constructor(
    private val context: LoggerContext,
    private val capture: ConsoleCaptureStream
) : AbstractAppender(APPENDER_NAME, null, null, false, Property.EMPTY_ARRAY), AutoCloseable {
    private val attached = AtomicBoolean(false)
    private val rootLogger = context.configuration.rootLogger

    fun attach() {
        if (attached.compareAndSet(false, true)) {
            start()
            rootLogger.addAppender(this, null, null)
            context.updateLoggers()
        }
    }

    /**
     * A null message or logger name becomes empty text and a null level becomes UNKNOWN, so
     * capture never receives null strings.
     */
    override fun append(event: LogEvent) {
        capture.capture(
            message = event.message?.formattedMessage.orEmpty(),
            observedAtEpochMillis = event.timeMillis,
            level = event.level?.toString() ?: "UNKNOWN",
            logger = event.loggerName.orEmpty(),
            stackTrace = event.thrown?.stackTraceToString()
        )
    }

    override fun close() {
        if (attached.compareAndSet(true, false)) {
            // Removal goes by the fixed appender name given to the superclass.
            rootLogger.removeAppender(name)
            context.updateLoggers()
            stop()
        }
    }

    companion object {
        private const val APPENDER_NAME = "AlraLioConsoleAppender"

        fun create(capture: ConsoleCaptureStream): Log4jConsoleAppender {
            val context = checkNotNull(LogManager.getContext(false) as? LoggerContext) {
                "The active server logging context is not Log4j2."
            }
            return Log4jConsoleAppender(context, capture)
        }
    }
}
