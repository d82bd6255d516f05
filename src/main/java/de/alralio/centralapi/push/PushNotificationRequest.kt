/*
 * Holds a serializable push notification request whose init block throws IllegalArgumentException
 * on any invalid field, so no constructed instance breaks these limits.
 */
package de.alralio.centralapi.push

import kotlinx.serialization.Serializable

private const val MAXIMUM_TARGETS_PER_NOTIFICATION = 100

private const val MAXIMUM_COLLAPSE_KEY_LENGTH = 64

@Serializable
public data class PushNotificationRequest(
    val notificationId: String,
    val collapseKey: String? = null,
    val expiresAtEpochMillis: Long,
    val targets: List<PushNotificationTarget>,
) {
    init {
        require(notificationId.isNotBlank()) { "The notification ID must not be blank." }
        // A null or blank collapse key skips the length check, whatever its length; only a
        // non-blank key is capped, so 64 characters pass and 65 fail.
        require(
            collapseKey == null ||
                collapseKey.isBlank() ||
                collapseKey.length <= MAXIMUM_COLLAPSE_KEY_LENGTH,
        ) { "The notification collapse key exceeds the maximum length." }
        require(expiresAtEpochMillis > 0L) { "The notification expiry must be positive." }
        require(targets.isNotEmpty()) { "A push notification requires at least one target." }
        // Entries are counted as given, duplicates included: 100 pass, 101 fail.
        require(targets.size <= MAXIMUM_TARGETS_PER_NOTIFICATION) {
            "A push notification exceeds the maximum target count."
        }
    }
}
