/*
 * Signals, as an IllegalStateException with a fixed message, that message keys changed during
 * encryption.
 */
package de.alralio.application.privatemessaging

class MessageKeysChangedException : IllegalStateException(
    "Message keys changed while the message was encrypted."
)
