/*
 * Lists the boss kinds that a BossKill can record as its mobType.
 */
package de.alralio.domain.events

enum class BossType {
    WITHER,
    ENDER_DRAGON,
}
