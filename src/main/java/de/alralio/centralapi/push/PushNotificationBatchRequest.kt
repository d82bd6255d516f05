/*
 * Holds a batch of push notification requests and checks its size whenever the object is
 * constructed.
 */
package de.alralio.centralapi.push

import kotlinx.serialization.Serializable

private const val MAXIMUM_NOTIFICATIONS_PER_BATCH: Int = 100

@Serializable
public data class PushNotificationBatchRequest(
  val notifications: List<PushNotificationRequest>,
) {
  /**
   * require throws IllegalArgumentException, so only 1 to 100 notifications pass; 0 or 101 fail.
   */
  init {
    require(notifications.isNotEmpty()) {
      "A push notification batch must not be empty."
    }
    require(notifications.size <= MAXIMUM_NOTIFICATIONS_PER_BATCH) {
      "A push notification batch exceeds the maximum notification count."
    }
  }
}
