/*
 * Names the failures a private message can report, each paired with a fixed string code.
 */
package de.alralio.application.privatemessaging

/**
 * Fehlercodes für private Nachrichten; [wireCode] ist der übertragene Code.
 */
enum class PrivateMessageErrorCode(val wireCode: String) {
    /**
     * Each wire code is the entry name prefixed with PRIVATE_MESSAGE_, so TOO_LARGE maps to
     * PRIVATE_MESSAGE_TOO_LARGE.
     */
    TOO_LARGE("PRIVATE_MESSAGE_TOO_LARGE"),

    UNKNOWN_RECIPIENT("PRIVATE_MESSAGE_UNKNOWN_RECIPIENT"),

    RECIPIENT_UNREACHABLE("PRIVATE_MESSAGE_RECIPIENT_UNREACHABLE"),

    ENCRYPTION_KEY_UNAVAILABLE("PRIVATE_MESSAGE_ENCRYPTION_KEY_UNAVAILABLE"),

    BLOCKED("PRIVATE_MESSAGE_BLOCKED"),
}
