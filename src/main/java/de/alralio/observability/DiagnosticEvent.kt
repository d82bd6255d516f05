package de.alralio.observability

import java.time.Instant

/** Description of what happened, with its level, category, fields and optional throwable. */
data class DiagnosticEvent(
  val level: DiagnosticsLevel,
  val category: DiagnosticCategory,
  val name: String,
  val recordedAt: Instant = Instant.now(),
  val fields: Map<String, String> = emptyMap(),
  val throwable: Throwable? = null,
)
