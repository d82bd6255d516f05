/*
 * Tells whether a chat message came from the app or Minecraft.
 */
package de.alralio.domain.messaging

enum class ChatMessageOrigin {
    APP,
    MINECRAFT,
}
