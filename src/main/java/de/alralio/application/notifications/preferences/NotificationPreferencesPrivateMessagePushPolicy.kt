/*
 * Answers the private-messaging push check by asking the preference service whether the recipient
 * allows PRIVATE_MESSAGE notifications from the given sender.
 */
package de.alralio.application.notifications.preferences

import de.alralio.application.privatemessaging.PrivateMessagePushPreferencePolicy
import de.alralio.domain.player.UserId

class NotificationPreferencesPrivateMessagePushPolicy(
    private val preferences: NotificationPreferencesService,
) : PrivateMessagePushPreferencePolicy {
    override suspend fun allows(recipientUserId: UserId, senderUserId: UserId): Boolean =
        preferences.allows(
            recipientUserId,
            NotificationPreferenceKind.PRIVATE_MESSAGE,
            senderUserId,
        )
}
