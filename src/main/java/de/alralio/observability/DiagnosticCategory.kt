/*
 * Lists the areas an event can belong to, each with a dotted logger name. DiagnosticsConfiguration
 * sets per-category minimum levels by these constants.
 */
package de.alralio.observability

/** Broad diagnostic areas, each with its logger name. */
enum class DiagnosticCategory(val loggerName: String) {
  LIFECYCLE("lifecycle"),
  TRANSPORT_CONNECTION("transport.connection"),
  TRANSPORT_PROTOCOL("transport.protocol"),
  SECURITY_PAIRING("security.pairing"),
  SECURITY_AUTHENTICATION("security.authentication"),
  CLOUD("cloud"),
  PERSISTENCE("persistence"),
  PLATFORM("platform"),
}
