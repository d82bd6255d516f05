/*
 * Turns PushNotificationContent into the plaintext bytes that a PushPayloadEncryptionRequest
 * carries.
 */
package de.alralio.application.notifications.crypto

import de.alralio.application.notifications.PushNotificationContent

/**
 * Serializes notification content into bytes for payload encryption.
 */
interface PushNotificationContentSerializerInterface {
    fun serialize(content: PushNotificationContent): ByteArray
}
