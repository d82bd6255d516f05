/*
 * Groups offline alert recipients under a runtime id and a revision number.
 */
package de.alralio.application.notifications.outbox

data class OfflineAlertSnapshot(
    val runtimeId: String,
    val revision: Long,
    val recipients: List<OfflineAlertRecipient>,
)
