/*
 * Maps user message key failures to the string codes exposed as wireCode.
 */
package de.alralio.application.privatemessaging.keys

public enum class UserMessageKeyErrorCode(public val wireCode: String) {
    EXISTS("USER_MESSAGE_KEY_EXISTS"),
    VERSION_CONFLICT("USER_MESSAGE_KEY_VERSION_CONFLICT"),
    GRANT_TARGET_INVALID("USER_MESSAGE_KEY_GRANT_TARGET_INVALID"),
}
