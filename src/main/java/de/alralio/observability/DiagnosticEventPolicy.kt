/*
 * Checks each event against the configuration, which it reads again on every call. Accepted events
 * come back as a copy with sensitive-looking field values masked. The accepts predicate defaults
 * to DiagnosticsConfiguration.accepts and can be replaced.
 */
package de.alralio.observability

import java.util.Locale

/** Prepares event fields centrally before any backend sees them. */
class DiagnosticEventPolicy(
  private val configurationProvider: DiagnosticsConfigurationProviderInterface,
  private val accepts: (DiagnosticsConfiguration, DiagnosticEvent) -> Boolean =
    DiagnosticsConfiguration::accepts,
) {
  /**
   * Filters an event against the current configuration and hides sensitive values.
   *
   * @param event complete event including its fields.
   * @return a redacted copy, or null when the current configuration suppresses the event.
   */
  fun prepare(event: DiagnosticEvent): DiagnosticEvent? {
    // Suppressed events return null before any redaction work is done.
    if (!accepts(configurationProvider.current(), event)) return null

    // Only field values are rewritten; keys, level, category, name, timestamp and throwable are
    // copied unchanged.
    return event.copy(
      fields = event.fields.mapValues { (name, value) -> redact(name, value) },
    )
  }

  /** Replaces values whose field names indicate sensitive material. */
  private fun redact(name: String, value: String): String {
    // Locale.ROOT lowercasing makes matching case-insensitive and independent of the default
    // locale, so "authToken" becomes "authtoken" and hits the "token" fragment.
    val normalizedName = name.lowercase(Locale.ROOT)
    // Exact names catch only "payload" and "rawPayload". Fragments match anywhere in the
    // lowercased name, so "clientSecretHash" is masked too.
    val isSensitive = normalizedName in SENSITIVE_FIELD_NAMES ||
      SENSITIVE_FIELD_FRAGMENTS.any { fragment -> fragment in normalizedName }
    return if (isSensitive) REDACTED_VALUE else value
  }

  private companion object {
    const val REDACTED_VALUE = "[REDACTED]"

    val SENSITIVE_FIELD_FRAGMENTS = setOf(
      "challenge",
      "secret",
      "signature",
      "token",
      "privatekey",
      "password",
    )

    val SENSITIVE_FIELD_NAMES = setOf(
      "payload",
      "rawpayload",
    )
  }
}
