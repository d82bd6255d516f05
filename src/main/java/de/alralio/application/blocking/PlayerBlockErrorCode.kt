/*
 * Reasons a block request is rejected, each paired with a fixed string code.
 */
package de.alralio.application.blocking

enum class PlayerBlockErrorCode(val wireCode: String) {
    UNKNOWN_PLAYER("PLAYER_BLOCK_UNKNOWN_PLAYER"),
    LIMIT_REACHED("PLAYER_BLOCK_LIMIT_REACHED"),
}
