/*
 * Supplies the current diagnostics configuration each time it is asked.
 */
package de.alralio.observability

fun interface DiagnosticsConfigurationProviderInterface {
    fun current(): DiagnosticsConfiguration
}
