/*
 * Assembles the protocol features the transport layer serves, pairing each feature with the
 * application or core services it needs. Most collaborators come from one AlraLioCoreServices
 * instance, so features share state. playerBlocks is the block check for chat and server events as
 * well as backing its own feature. resolvePlayer feeds both chat and private messaging, and
 * favoritePlayers and onlinePlayers each reach several features. Security supplies the message
 * keys and the push-target registration. The only service built here is the online-players widget
 * service; every other service arrives already constructed.
 */
package de.alralio.bootstrap

import de.alralio.application.chat.ChatApplicationService
import de.alralio.application.localization.MinecraftTranslations
import de.alralio.application.privatemessaging.PrivateMessageSendService
import de.alralio.application.server.OnlinePlayersWidgetService
import de.alralio.application.server.ServerHealthService
import de.alralio.application.server.events.PlayerProfileStatsService
import de.alralio.application.server.metrics.SinceLastLoginWidgetServiceInterface
import de.alralio.application.server.profile.ServerProfileService
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.blocking.PlayerBlocksFeature
import de.alralio.apptransport.protocol.chat.ChatCollaborators
import de.alralio.apptransport.protocol.chat.ChatFeature
import de.alralio.apptransport.protocol.favorites.FavoritePlayersFeature
import de.alralio.apptransport.protocol.notifications.NotificationPreferencesFeature
import de.alralio.apptransport.protocol.privatemessaging.PrivateMessageCollaborators
import de.alralio.apptransport.protocol.privatemessaging.PrivateMessagingFeature
import de.alralio.apptransport.protocol.security.PlayerPermissionFeature
import de.alralio.apptransport.protocol.security.PushTargetFeature
import de.alralio.apptransport.protocol.server.OnlinePlayersFeature
import de.alralio.apptransport.protocol.server.OnlinePlayersWidgetFeature
import de.alralio.apptransport.protocol.server.PlayerProfileStatsFeature
import de.alralio.apptransport.protocol.server.ServerEventsFeature
import de.alralio.apptransport.protocol.server.ServerHealthFeature
import de.alralio.apptransport.protocol.server.ServerProfileFeature
import de.alralio.apptransport.protocol.server.SinceLastLoginWidgetFeature
import de.alralio.apptransport.protocol.subscriptions.SubscriptionCollaborators
import de.alralio.apptransport.protocol.subscriptions.SubscriptionFeature

/**
 * Callers that pass no translations get MinecraftTranslations.None, and only ServerEventsFeature
 * receives that value. Each call builds fresh feature objects and a fresh
 * OnlinePlayersWidgetService, while the services inside them are the same shared instances on
 * every call, so two calls yield features backed by one set of block, favorite and presence
 * services.
 */
fun coreProtocolFeatures(
    security: AlraLioSecurity,
    services: AlraLioCoreServices,
    chat: ChatApplicationService,
    privateMessages: PrivateMessageSendService,
    playerProfileStats: PlayerProfileStatsService,
    serverHealth: ServerHealthService,
    serverProfile: ServerProfileService,
    sinceLastLoginWidget: SinceLastLoginWidgetServiceInterface,
    subscriptions: SubscriptionCollaborators,
    translations: MinecraftTranslations = MinecraftTranslations.None,
): List<ProtocolFeature> {
    // The result holds fifteen features, and listOf keeps the listed order, so code walking the
    // list meets chat first and subscriptions last; adding a feature means both constructing it
    // here and placing it at the position it should take.
    return listOf(
        ChatFeature(
            ChatCollaborators(
                chatService = chat,
                queryService = services.chatQueries,
                playerResolver = services.resolvePlayer,
                blocks = services.playerBlocks,
            ),
        ),
        PrivateMessagingFeature(
            PrivateMessageCollaborators(
                sendService = privateMessages,
                queryService = services.privateMessageQueries,
                messageKeys = security.messageKeys,
                playerResolver = services.resolvePlayer,
            ),
        ),
        PushTargetFeature(security.pushTargetRegistration),
        ServerEventsFeature(
            events = services.serverEventQueries,
            translations = translations,
            blocks = services.playerBlocks,
        ),
        PlayerProfileStatsFeature(playerProfileStats),
        OnlinePlayersFeature(services.onlinePlayers),
        ServerHealthFeature(serverHealth),
        ServerProfileFeature(serverProfile),
        NotificationPreferencesFeature(services.notificationPreferences),
        PlayerPermissionFeature(services.playerPermissions),
        FavoritePlayersFeature(services.favoritePlayers),
        PlayerBlocksFeature(services.playerBlocks),
        OnlinePlayersWidgetFeature(OnlinePlayersWidgetService(services.onlinePlayers, serverHealth, services.favoritePlayers)),
        SinceLastLoginWidgetFeature(sinceLastLoginWidget, services.favoritePlayers),
        SubscriptionFeature(subscriptions),
    )
}
