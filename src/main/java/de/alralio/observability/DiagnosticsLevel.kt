/*
 * Ranks severities from TRACE at priority 0 up to ERROR at 4.
 */
package de.alralio.observability

enum class DiagnosticsLevel(
    val priority: Int,
) {
    TRACE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
}
