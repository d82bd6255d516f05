/*
 * Records a non-fatal platform failure as a WARN diagnostic event in the PLATFORM category, using
 * the caller's name as the event code and attaching the throwable to the event.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface

internal fun reportPlatformWarning(
    diagnostics: DiagnosticsLoggerInterface,
    name: String,
    failure: Throwable,
) {
    diagnostics.record(
        DiagnosticEvent(
            level = DiagnosticsLevel.WARN,
            category = DiagnosticCategory.PLATFORM,
            code = name,
            throwable = failure,
        ),
    )
}
