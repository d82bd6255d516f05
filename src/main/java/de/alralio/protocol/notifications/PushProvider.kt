/*
 * Identifies the push delivery service, APNs or FCM, serialized by constant name.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
enum class PushProvider { APNS, FCM }
