/*
 * Three permission states: explicitly allowed, explicitly denied, or left to inheritance.
 */
package de.alralio.domain.player

public enum class PermissionValue {
    INHERIT,
    ALLOW,
    DENY,
}
