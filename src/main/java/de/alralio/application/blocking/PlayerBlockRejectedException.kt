/*
 * Holds the error code, and uses the code's wire string as the exception message.
 */
package de.alralio.application.blocking

class PlayerBlockRejectedException(
    val code: PlayerBlockErrorCode,
) : IllegalArgumentException(code.wireCode)
