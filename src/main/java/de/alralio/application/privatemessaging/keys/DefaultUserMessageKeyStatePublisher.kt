/*
 * No-op publisher: every key state change is accepted and dropped, so nothing gets notified.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.domain.player.UserId

/** Publisher that ignores key state changes. */
internal object DefaultUserMessageKeyStatePublisher : UserMessageKeyStatePublisherInterface {
    override suspend fun publishChanged(userId: UserId) = Unit
}
