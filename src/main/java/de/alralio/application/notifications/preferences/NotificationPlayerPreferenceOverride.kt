/*
 * Holds per-event notification flags that may each be null, unlike the required fields of the
 * preferences type.
 */
package de.alralio.application.notifications.preferences

data class NotificationPlayerPreferenceOverride(
    val playerJoinedEnabled: Boolean? = null,
    val playerLeftEnabled: Boolean? = null,
    val playerDiedEnabled: Boolean? = null,
    val playerKickedEnabled: Boolean? = null,
    val privateMessageEnabled: Boolean? = null,
)
