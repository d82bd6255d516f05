/*
 * Rejection error whose exception message is the error code's wire code.
 */
package de.alralio.application.privatemessaging.keys

public class UserMessageKeyRejectedException(
    public val code: UserMessageKeyErrorCode,
) : IllegalArgumentException(code.wireCode)
