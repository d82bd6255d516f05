/*
 * Forwards diagnostics messages to Log4j. Each write looks up the logger by its given name and
 * maps every DiagnosticsLevel onto the Log4j level of the same name. The companion probe gives
 * callers a sink only when Log4j's LogManager class can be loaded.
 */
package de.alralio.plugin.bukkit.console

import de.alralio.observability.DiagnosticsConsoleSink
import de.alralio.observability.DiagnosticsLevel
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager

class Log4jDiagnosticsConsoleSink : DiagnosticsConsoleSink {
    override fun write(
        level: DiagnosticsLevel,
        loggerName: String,
        message: String,
        throwable: Throwable?
    ) {
        LogManager.getLogger(loggerName).log(level.toLog4jLevel(), message, throwable)
    }

    private fun DiagnosticsLevel.toLog4jLevel(): Level = when (this) {
        DiagnosticsLevel.TRACE -> Level.TRACE
        DiagnosticsLevel.DEBUG -> Level.DEBUG
        DiagnosticsLevel.INFO -> Level.INFO
        DiagnosticsLevel.WARN -> Level.WARN
        DiagnosticsLevel.ERROR -> Level.ERROR
    }

    companion object {
        // Returns null when Log4j is not available on the classpath.
        fun createIfAvailable(): DiagnosticsConsoleSink? = try {
            // Loading the class by name tests availability up front, and LinkageError covers a
            // class that is present but cannot be linked.
            Class.forName("org.apache.logging.log4j.LogManager")
            Log4jDiagnosticsConsoleSink()
        } catch (_: ClassNotFoundException) {
            null
        } catch (_: LinkageError) {
            null
        }
    }
}
