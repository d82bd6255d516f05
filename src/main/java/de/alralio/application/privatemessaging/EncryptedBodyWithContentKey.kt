/*
 * Pairs an encrypted body with its content key, which wrapContentKey later takes as input.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.messaging.EncryptedMessageBody

class EncryptedBodyWithContentKey(
    val body: EncryptedMessageBody,
    val contentKey: ByteArray,
)
