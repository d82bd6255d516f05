/*
 * Keeps the configuration in an atomic reference, so logging threads always read a whole snapshot
 * while writers replace it.
 */
package de.alralio.observability

import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe mutable configuration source.
 */
public class MutableDiagnosticsConfigurationProvider(
  initialConfiguration: DiagnosticsConfiguration = DiagnosticsConfiguration(),
) : DiagnosticsConfigurationProviderInterface {
  private val configuration = AtomicReference(initialConfiguration)

  override fun current(): DiagnosticsConfiguration = configuration.get()

  /**
   * Under contention the transform may run more than once, so it should have no side effects.
   */
  public fun update(transform: (DiagnosticsConfiguration) -> DiagnosticsConfiguration) {
    configuration.updateAndGet(transform)
  }
}
