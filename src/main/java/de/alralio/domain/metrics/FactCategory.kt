/*
 * Groups the reported facts into presence, danger, social and activity kinds.
 */
package de.alralio.domain.metrics

enum class FactCategory {
    PRESENCE,
    DANGER,
    SOCIAL,
    ACTIVITY,
}
