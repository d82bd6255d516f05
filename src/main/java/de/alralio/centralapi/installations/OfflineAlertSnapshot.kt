/*
 * A serializable snapshot of all offline-alert recipients for one runtime, marked with a revision
 * number.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.Serializable

@Serializable
data class OfflineAlertSnapshot(
    val runtimeId: String,
    val revision: Long,
    val recipients: List<OfflineAlertRecipient>,
)
