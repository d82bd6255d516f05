/*
 * Suspending hook called when a user's message-key state has changed.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.domain.player.UserId

interface UserMessageKeyStatePublisherInterface {
    suspend fun publishChanged(userId: UserId)
}
