/*
 * Serializable enum with two values, APP and MINECRAFT, naming where a chat message came from.
 */
package de.alralio.protocol.chat

import kotlinx.serialization.Serializable

@Serializable
enum class ChatMessageOrigin {
    APP,
    MINECRAFT
}
