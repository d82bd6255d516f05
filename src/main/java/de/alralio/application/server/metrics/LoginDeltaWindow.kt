/*
 * Carries a from and a to time in epoch milliseconds.
 */
package de.alralio.application.server.metrics

data class LoginDeltaWindow(
    val fromEpochMillis: Long,
    val toEpochMillis: Long,
)
