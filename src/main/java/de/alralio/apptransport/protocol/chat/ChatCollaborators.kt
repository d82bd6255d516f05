/*
 * Bundles what the chat protocol handler needs: chat command and query services, a suspend lookup
 * from UserId to PlayerSnapshot (null for an unknown user), and a block policy that defaults to none.
 */
package de.alralio.apptransport.protocol.chat

import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.chat.ChatApplicationService
import de.alralio.application.chat.ChatQueryService
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.UserId

public data class ChatCollaborators(
    val chatService: ChatApplicationService,
    val queryService: ChatQueryService,
    val playerResolver: suspend (UserId) -> PlayerSnapshot?,
    val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
)
