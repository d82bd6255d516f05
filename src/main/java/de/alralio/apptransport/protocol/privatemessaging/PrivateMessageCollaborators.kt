/*
 * Bundles the send, query and message-key services with a suspending lookup that maps a user id to
 * a player snapshot, or to null when there is none, so they travel as one value.
 */
package de.alralio.apptransport.protocol.privatemessaging

import de.alralio.application.privatemessaging.PrivateMessageQueryService
import de.alralio.application.privatemessaging.PrivateMessageSendService
import de.alralio.application.privatemessaging.keys.UserMessageKeyService
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.UserId

data class PrivateMessageCollaborators(
    val sendService: PrivateMessageSendService,
    val queryService: PrivateMessageQueryService,
    val messageKeys: UserMessageKeyService,
    val playerResolver: suspend (UserId) -> PlayerSnapshot?,
)
