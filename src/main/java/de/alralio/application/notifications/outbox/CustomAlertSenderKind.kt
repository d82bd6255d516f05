/*
 * Distinguishes whether a custom alert comes from a player, the server or a command block.
 */
package de.alralio.application.notifications.outbox

enum class CustomAlertSenderKind {
    PLAYER,
    SERVER,
    COMMAND_BLOCK,
}
