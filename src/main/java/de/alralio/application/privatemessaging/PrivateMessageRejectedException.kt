/*
 * Carries a rejection code, and its wireCode becomes the exception message.
 */
package de.alralio.application.privatemessaging

class PrivateMessageRejectedException(
    val code: PrivateMessageErrorCode
) : IllegalArgumentException(code.wireCode)
