/*
 * Maps each player command permission to its node string; fromNode returns null for unknown nodes.
 */
package de.alralio.domain.player

public enum class PlayerCommandPermission(
    public val node: String,
) {
    PAIR("alralio.pair"),
    NOTIFY("alralio.notify"),
    MAP("alralio.map"),
    ;

    public companion object {
        public fun fromNode(node: String): PlayerCommandPermission? = entries.firstOrNull { it.node == node }
    }
}
