/*
 * Holds immutable diagnostics settings and decides whether each event passes. The with* helpers
 * return changed copies instead of mutating.
 */
package de.alralio.observability

/** Logging selections for diagnostics. */
data class DiagnosticsConfiguration(
  val enabled: Boolean = true,
  val fileMinimumLevel: DiagnosticsLevel = DiagnosticsLevel.INFO,
  val consoleMinimumLevel: DiagnosticsLevel = DiagnosticsLevel.INFO,
  val categoryMinimumLevels: Map<DiagnosticCategory, DiagnosticsLevel> = emptyMap(),
) {
  /**
   * Checks whether logging is enabled and the event's priority reaches its category's minimum level,
   * falling back to the file minimum level.
   *
   * @param event event candidate to compare.
   * @return true when the event is accepted.
   */
  fun accepts(event: DiagnosticEvent): Boolean {
    // Disabled logging rejects every event, regardless of any level settings.
    if (!enabled) return false
    // Example: with categoryMinimumLevels holding CLOUD to WARN, a CLOUD event is compared with
    // WARN. A PERSISTENCE event falls back to fileMinimumLevel, which is INFO by default.
    val threshold = categoryMinimumLevels[event.category] ?: fileMinimumLevel
    // Equal priorities pass, so the threshold is inclusive.
    return event.level.priority >= threshold.priority
  }

  /** Returns a copy with one category's explicit minimum level. */
  fun withCategoryMinimumLevel(
    category: DiagnosticCategory,
    level: DiagnosticsLevel,
  ): DiagnosticsConfiguration = copy(
    categoryMinimumLevels = categoryMinimumLevels + (category to level),
  )

  /** Returns a copy with diagnostics logging globally enabled or disabled. */
  fun withEnabled(enabled: Boolean): DiagnosticsConfiguration = copy(enabled = enabled)
}
