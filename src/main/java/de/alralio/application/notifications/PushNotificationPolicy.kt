/*
 * Holds the shared rules for push kinds: which are admin-only, which start enabled, and which
 * preference setting governs each.
 */
package de.alralio.application.notifications

import de.alralio.application.notifications.preferences.NotificationPreferenceKind
import de.alralio.application.push.PushNotificationKind

internal val adminOnlyKinds =
    setOf(
        PushNotificationKind.SERVER_STARTED,
        PushNotificationKind.SERVER_STOPPED,
        PushNotificationKind.PLUGIN_UPDATE_AVAILABLE,
    )

/**
 * Returns true for exactly the kinds in adminOnlyKinds. Server start, server stop and plugin
 * updates therefore start on, while player, private-message and custom-alert kinds start off.
 */
internal fun defaultEnabled(kind: PushNotificationKind): Boolean =
    kind == PushNotificationKind.SERVER_STARTED ||
            kind == PushNotificationKind.SERVER_STOPPED ||
            kind == PushNotificationKind.PLUGIN_UPDATE_AVAILABLE

/**
 * The when has no else branch, so a new PushNotificationKind will not compile until it gets a
 * mapping here. Names match one-to-one except PLUGIN_UPDATE_AVAILABLE, which maps to
 * PLUGIN_UPDATE.
 */
internal val PushNotificationKind.preferenceKind: NotificationPreferenceKind
    get() =
        when (this) {
            PushNotificationKind.SERVER_STARTED -> NotificationPreferenceKind.SERVER_STARTED
            PushNotificationKind.SERVER_STOPPED -> NotificationPreferenceKind.SERVER_STOPPED
            PushNotificationKind.PLUGIN_UPDATE_AVAILABLE -> NotificationPreferenceKind.PLUGIN_UPDATE
            PushNotificationKind.PLAYER_JOINED -> NotificationPreferenceKind.PLAYER_JOINED
            PushNotificationKind.PLAYER_LEFT -> NotificationPreferenceKind.PLAYER_LEFT
            PushNotificationKind.PLAYER_DIED -> NotificationPreferenceKind.PLAYER_DIED
            PushNotificationKind.PLAYER_KICKED -> NotificationPreferenceKind.PLAYER_KICKED
            PushNotificationKind.PRIVATE_MESSAGE -> NotificationPreferenceKind.PRIVATE_MESSAGE
            PushNotificationKind.CUSTOM_ALERT -> NotificationPreferenceKind.CUSTOM_ALERT
        }

const val DEATH_PHRASES_PER_TONE: Int = 5
