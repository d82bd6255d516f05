/*
 * Publishes message views, keyed by string, to live sessions and can skip one connection. Also
 * reports connected device ids for a set of users.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.domain.player.UserId

interface PrivateMessageSessionsInterface {
    suspend fun publish(
        views: Map<String, PrivateMessageForDevice>,
        senderUsername: String,
        recipientUsername: String,
        excludingConnectionId: String? = null,
    )
    fun connectedDeviceIds(userIds: Set<UserId>): Set<String>
}
