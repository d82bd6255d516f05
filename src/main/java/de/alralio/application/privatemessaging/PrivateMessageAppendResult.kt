/*
 * Reports an append outcome: a device message that may be null, and whether a new entry was
 * inserted.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.messaging.PrivateMessageForDevice

data class PrivateMessageAppendResult(
    val message: PrivateMessageForDevice?,
    val inserted: Boolean,
)
