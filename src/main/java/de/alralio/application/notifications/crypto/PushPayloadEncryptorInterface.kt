package de.alralio.application.notifications.crypto

import de.alralio.application.push.PushEncryptedPayload

/**
 * Encrypts serialized notification data.
 */
interface PushPayloadEncryptorInterface {
    /**
     * Encrypts [PushPayloadEncryptionRequest.plaintext] for the recipient
     * described by [request].
     */
    fun encrypt(request: PushPayloadEncryptionRequest): PushEncryptedPayload
}
