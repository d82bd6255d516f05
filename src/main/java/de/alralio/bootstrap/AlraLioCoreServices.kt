/*
 * Creates the core application services in one place from storage, security, player presence,
 * permission attachments and diagnostics, and exposes them as read-only properties for the
 * protocol features. Several services take others built earlier in this class as constructor
 * arguments, so the properties form a small dependency chain that must be initialized top to
 * bottom.
 */
package de.alralio.bootstrap

import de.alralio.application.blocking.PlayerBlockService
import de.alralio.application.chat.ChatQueryService
import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.application.notifications.preferences.NotificationPreferencesService
import de.alralio.application.privatemessaging.PrivateMessageQueryService
import de.alralio.application.security.permissions.PlayerPermissionAttachmentInterface
import de.alralio.application.security.permissions.PlayerPermissionService
import de.alralio.application.server.OnlinePlayersService
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.application.server.events.ServerEventQueryService
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticsLoggerInterface

class AlraLioCoreServices(
    storage: AlraLioStorage,
    security: AlraLioSecurity,
    playerPresence: PlayerPresenceInterface,
    permissionAttachments: PlayerPermissionAttachmentInterface,
    diagnostics: DiagnosticsLoggerInterface,
) {
    val notificationPreferences: NotificationPreferencesService = NotificationPreferencesService(
        storage.notificationPreferences,
        storage.knownPlayers,
    )
    /**
     * Kotlin runs property initializers in declaration order, so favoritePlayers must stay above
     * playerBlocks and onlinePlayers above privateMessageQueries; moving a dependency below its
     * user would hand null to that constructor at startup.
     */
    val favoritePlayers: FavoritePlayersService = FavoritePlayersService(storage.favoritePlayers)
    val playerBlocks: PlayerBlockService = PlayerBlockService(
        storage.playerBlocks,
        storage.knownPlayers,
        favoritePlayers,
    )
    /**
     * This one presence-backed instance is reused by privateMessageQueries and, through
     * coreProtocolFeatures, by the online-players feature and its widget service.
     */
    val onlinePlayers: OnlinePlayersService = OnlinePlayersService(playerPresence)
    val chatQueries: ChatQueryService = ChatQueryService(storage.chat)
    val serverEventQueries: ServerEventQueryService = ServerEventQueryService(storage.serverEvents)
    val privateMessageQueries: PrivateMessageQueryService = PrivateMessageQueryService(
        storage.privateMessages,
        storage.privateMessageRecipients,
        onlinePlayers,
        storage.userRoles,
    )
    /**
     * This is the only service given diagnostics and permission attachments, and it combines
     * stored permissions, known players and user roles with the role definitions taken from
     * security.
     */
    val playerPermissions: PlayerPermissionService = PlayerPermissionService(
        storage.playerPermissions,
        storage.knownPlayers,
        storage.userRoles,
        security.roles,
        permissionAttachments,
        diagnostics,
    )

    // Builds a minimal snapshot from the stored player record, or null if the player is unknown.
    val resolvePlayer: suspend (UserId) -> PlayerSnapshot? = { id ->
        storage.knownPlayers.findById(id)?.let { known ->
            PlayerSnapshot(
                known.id,
                known.username,
                known.online,
                emptySet(),
            )
        }
    }
}
