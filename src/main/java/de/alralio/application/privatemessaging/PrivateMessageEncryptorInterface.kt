/*
 * Encrypts a private message's plaintext and returns the encrypted body together with its content
 * key; that key is then wrapped for one target at a time with a base64url public key, and both
 * steps also receive the server installation id and the message.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.MessageKeyWrap
import de.alralio.domain.messaging.PrivateMessage

interface PrivateMessageEncryptorInterface {
    fun encryptBody(
        serverInstallationId: String,
        message: PrivateMessage,
        plaintext: ByteArray,
    ): EncryptedBodyWithContentKey

    fun wrapContentKey(
        serverInstallationId: String,
        message: PrivateMessage,
        contentKey: ByteArray,
        target: MessageKeyTarget,
        recipientPublicKeyBase64Url: String,
    ): MessageKeyWrap
}
