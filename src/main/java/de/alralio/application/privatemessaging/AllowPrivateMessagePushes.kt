/*
 * Provides a preference policy that ignores both user ids, so preferences never suppress a private
 * message push.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.player.UserId

/**
 * Policy that allows every private message push.
 */
object AllowPrivateMessagePushes : PrivateMessagePushPreferencePolicy {
    override suspend fun allows(
        recipientUserId: UserId,
        senderUserId: UserId,
    ): Boolean = true
}
