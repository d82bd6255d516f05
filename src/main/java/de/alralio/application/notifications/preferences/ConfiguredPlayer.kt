/*
 * Pairs a known player with their notification preferences.
 */
package de.alralio.application.notifications.preferences

import de.alralio.domain.player.KnownPlayer

data class ConfiguredPlayer(
    val player: KnownPlayer,
    val preferences: NotificationPlayerPreferences,
)
