/*
 * Converts between stored push-notification preferences and their protocol payloads. It hides
 * admin-only switches from non-admins on the way out and fills omitted optional switches from the
 * current settings on the way in.
 */
package de.alralio.apptransport.protocol.notifications

import de.alralio.application.notifications.preferences.PushNotificationPreferences
import de.alralio.protocol.notifications.NotificationPreferencesPayload
import de.alralio.protocol.notifications.UpdateNotificationPreferencesPayload

/**
 * Only admins see serverUnreachableEnabled and pluginUpdateEnabled. For example, with admin false
 * and pluginUpdateEnabled true, the payload carries pluginUpdateEnabled = null.
 */
internal fun PushNotificationPreferences.payload(admin: Boolean) =
    NotificationPreferencesPayload(
        serverStartedEnabled = serverStartedEnabled,
        serverStoppedEnabled = serverStoppedEnabled,
        serverUnreachableEnabled = if (admin) serverUnreachableEnabled else null,
        playerJoinedEnabled = playerJoinedEnabled,
        playerLeftEnabled = playerLeftEnabled,
        playerDiedEnabled = playerDiedEnabled,
        playerKickedEnabled = playerKickedEnabled,
        privateMessageEnabled = privateMessageEnabled,
        customAlertEnabled = customAlertEnabled,
        playerFirstJoinedEnabled = playerFirstJoinedEnabled,
        pluginUpdateEnabled = if (admin) pluginUpdateEnabled else null,
    )

/**
 * Three fields fall back to current when the update leaves them null: serverUnreachableEnabled,
 * playerFirstJoinedEnabled and pluginUpdateEnabled. For example, an update with
 * pluginUpdateEnabled null keeps a current value of true. All other fields are copied from the
 * update as given.
 */
internal fun UpdateNotificationPreferencesPayload.preferences(current: PushNotificationPreferences) =
    PushNotificationPreferences(
        serverStartedEnabled = serverStartedEnabled,
        serverStoppedEnabled = serverStoppedEnabled,
        serverUnreachableEnabled = serverUnreachableEnabled ?: current.serverUnreachableEnabled,
        playerJoinedEnabled = playerJoinedEnabled,
        playerLeftEnabled = playerLeftEnabled,
        playerDiedEnabled = playerDiedEnabled,
        playerKickedEnabled = playerKickedEnabled,
        privateMessageEnabled = privateMessageEnabled,
        customAlertEnabled = customAlertEnabled,
        playerFirstJoinedEnabled = playerFirstJoinedEnabled ?: current.playerFirstJoinedEnabled,
        pluginUpdateEnabled = pluginUpdateEnabled ?: current.pluginUpdateEnabled,
    )
