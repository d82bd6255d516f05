/*
 * Names the player permission error codes, each sent as its constant name through wireCode.
 */
package de.alralio.protocol

/**
 * Stable player permission management error codes.
 *
 * These values are serialized with enum names and must not be renamed.
 */
enum class PlayerPermissionErrorCode : WireErrorCode {
    PLAYER_NOT_FOUND,
    PERMISSION_NOT_FOUND;

    override val wireCode: String get() = name
}
