/*
 * Builds the plugin's whole runtime in one suspend call. It opens storage under the plugin data
 * folder and loads admins and the server identity. It then wires metric, security, platform,
 * notification, messaging, map and update services onto that shared storage and assembles them
 * into a protocol handler and transport server. Disk-bound steps run under Dispatchers.IO while
 * the rest stays on the caller's context. Storage and identity must be ready before the security
 * core and every push or message sender, since they take the identity and its installationId. Two
 * background loops are launched into the supplied scope, and the built pieces are returned
 * together in AlraLioRuntimeComponents.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.localization.MojangMinecraftTranslations
import de.alralio.application.notifications.CustomAlertSendService
import de.alralio.application.notifications.PushNotificationPolicy
import de.alralio.application.notifications.deathreply.DeathNotificationReplyService
import de.alralio.application.notifications.joinreply.JoinNotificationReplyService
import de.alralio.application.notifications.outbox.CustomAlertPushPlanner
import de.alralio.application.notifications.outbox.PrivateMessagePushPlanner
import de.alralio.application.notifications.outbox.PushOutboxPlanner
import de.alralio.application.notifications.preferences.NotificationPreferencesPrivateMessagePushPolicy
import de.alralio.application.privatemessaging.PrivateMessageSendService
import de.alralio.application.chat.ChatApplicationService
import de.alralio.application.security.devices.DeviceEnrollmentService
import de.alralio.application.security.devices.DeviceManagementService
import de.alralio.application.server.MapFeatures
import de.alralio.application.server.events.PlayerProfileStatsService
import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.application.server.events.ServerEventLocalizer
import de.alralio.application.server.metrics.BlockActivityCapture
import de.alralio.application.server.metrics.BlockActivityHighlightService
import de.alralio.application.server.metrics.DailyRollupService
import de.alralio.application.server.metrics.MetricBaselineCalculator
import de.alralio.application.server.metrics.MetricWindowAggregator
import de.alralio.application.server.metrics.MobKillCapture
import de.alralio.application.server.metrics.NotabilityScoringService
import de.alralio.application.server.metrics.SinceLastLoginEventCollector
import de.alralio.application.server.metrics.SinceLastLoginWidgetService
import de.alralio.application.server.metrics.SinceLastLoginWindowResolver
import de.alralio.application.server.profile.ServerProfileService
import de.alralio.application.subscriptions.ProPurchaseAnnouncementService
import de.alralio.application.subscriptions.SubscriptionAttributionService
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.AlraLioProtocolHandler
import de.alralio.apptransport.protocol.ProtocolFeature
import de.alralio.apptransport.protocol.chat.TransportClientSessions
import de.alralio.apptransport.protocol.console.ConsoleCaptureStream
import de.alralio.apptransport.protocol.console.ConsoleFeature
import de.alralio.apptransport.protocol.notifications.DeathNotificationReplyFeature
import de.alralio.apptransport.protocol.notifications.JoinNotificationReplyFeature
import de.alralio.apptransport.protocol.privatemessaging.TransportPrivateMessageSessions
import de.alralio.apptransport.protocol.security.DeviceEnrollmentFeature
import de.alralio.apptransport.protocol.server.PlayerMapFeature
import de.alralio.apptransport.protocol.subscriptions.SubscriptionCollaborators
import de.alralio.apptransport.protocol.updates.PluginUpdateFeature
import de.alralio.bootstrap.coreProtocolFeatures
import de.alralio.bootstrap.AlraLioCoreServices
import de.alralio.bootstrap.AlraLioPluginLifecycle
import de.alralio.bootstrap.AlraLioSecurity
import de.alralio.bootstrap.AlraLioServerFactory
import de.alralio.bootstrap.AlraLioStorage
import de.alralio.centralclient.CentralClientBundle
import de.alralio.centralclient.push.CentralPushQuotaStatusProvider
import de.alralio.centralclient.subscriptions.CentralSubscriptionProvider
import de.alralio.devicecrypto.JcaPrivateMessageEncryptor
import de.alralio.devicecrypto.JcaPushPayloadEncryptor
import de.alralio.devicecrypto.PushNotificationContentSerializer
import de.alralio.identity.tls.FileServerIdentityProvider
import de.alralio.identity.tls.ServerIdentityStorageConfiguration
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.platform.bukkit.BukkitServerProfileDefaultsProvider
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import de.alralio.platform.bukkit.adapter.BukkitPlatformAdapter
import de.alralio.platform.bukkit.adapter.BukkitPlayerLocationMap
import de.alralio.platform.bukkit.adapter.BukkitPlayerPermissionAttachments
import de.alralio.platform.bukkit.adapter.BukkitProPurchaseAnnouncer
import de.alralio.platform.bukkit.adapter.BukkitServerHealthProvider
import de.alralio.platform.bukkit.health.JvmResourceMonitor
import de.alralio.platform.bukkit.health.ServerStorageMonitor
import de.alralio.plugin.bukkit.AlraLioBukkitPlugin
import de.alralio.plugin.bukkit.console.BukkitConsoleService
import de.alralio.plugin.bukkit.console.ConsoleHistoryReader
import de.alralio.plugin.bukkit.pairing.PairingMapDelivery
import de.alralio.plugin.bukkit.update.PluginBuildInfo
import de.alralio.plugin.bukkit.update.PluginUpdateManager
import de.alralio.plugin.bukkit.update.SpigotRestartConfiguration

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * Holds the collaborators every created runtime shares: the JavaPlugin for folders, version and
 * server access, the CoroutineScope that background loops, update work and the map renderer run
 * in, the console capture stream, and the isUnderground predicate handed through to the platform
 * bridge.
 */
@Suppress("LongParameterList")
internal class AlraLioRuntimeFactory(
    private val plugin: JavaPlugin,
    private val scope: CoroutineScope,
    private val consoleCapture: ConsoleCaptureStream,
    private val isUnderground: (Player) -> Boolean,
) {
    /**
     * Constructs components strictly in dependency order, so each value is built before the first
     * constructor that takes it. centralClientProvider is captured as a function rather than
     * called once, so release, push, subscription and sync lookups re-read it each time and get
     * null through the safe calls whenever it yields no bundle.
     */
    suspend fun create(
        configuration: AlraLioBukkitConfiguration,
        diagnostics: DiagnosticsLoggerInterface,
        pairingMapDelivery: PairingMapDelivery,
        centralClientProvider: () -> CentralClientBundle?,
        ): AlraLioRuntimeComponents {
        // Every file AlraLio owns hangs off this path: storage, server identity, the
        // translation cache, map tiles and the update staging location's sibling.
        val dataDirectory = plugin.dataFolder.toPath()
        // One storage object whose repositories are passed by reference into nearly every service
        // below, so all of them see the same data.
        val storage = AlraLioStorage(dataDirectory, diagnostics)
        val userRoles = storage.userRoles
        // Admins are loaded immediately after storage opens, before the bridge, announcer and
        // enrollment service that take storage.userRoles are built.
        userRoles.loadAdmins()
        // Only the provider is created here; the identity itself is read later on the IO
        // dispatcher.
        val identityProvider = FileServerIdentityProvider(
            configuration = ServerIdentityStorageConfiguration(dataDirectory),
            diagnostics = diagnostics,
        )
        val serverEventRepository = storage.serverEvents
        val players = storage.knownPlayers
        // Block activity is read through this capture instance by both the profile stats and the
        // highlight service, and the same instance is returned in the components.
        val blockActivityCapture = BlockActivityCapture(storage.blockActivity, diagnostics)
        val profileStatsService = PlayerProfileStatsService(
            eventReader = serverEventRepository,
            blockActivityReader = blockActivityCapture,
        )
        // The same mob kill capture feeds the daily rollups and is returned in the components.
        val mobKillCapture = MobKillCapture(storage.mobKills, diagnostics)
        // A single aggregator over events, PvP kills and mob kills serves both the daily rollups
        // and the since-last-login widget, so both compute metric windows the same way.
        val metricAggregator = MetricWindowAggregator(
            eventReader = serverEventRepository,
            pvpReader = storage.pvpKills,
            mobReader = storage.mobKills,
        )
        // Rollups are written to storage.dailyMetricRollups, the same repository
        // MetricBaselineCalculator reads below as its baseline; the sweeper is only constructed
        // here and handed back in the components.
        val dailyRollups = DailyRollupSweeper(
            DailyRollupService(
                aggregator = metricAggregator,
                rollups = storage.dailyMetricRollups,
                mobCapture = mobKillCapture,
            ),
        )
        // The widget combines the player's since-last-login window, aggregated metrics, baselines
        // from stored rollups and a notability score with recent events, mob kills and block
        // highlights.
        val widgetService = SinceLastLoginWidgetService(
            windowResolver = SinceLastLoginWindowResolver(serverEventRepository),
            metricAggregator = metricAggregator,
            baselineCalculator = MetricBaselineCalculator(storage.dailyMetricRollups),
            scoringService = NotabilityScoringService(),
            playerDirectory = players,
            recentEvents = SinceLastLoginEventCollector(serverEventRepository, players),
            mobReader = storage.mobKills,
            blockHighlights = BlockActivityHighlightService(blockActivityCapture),
        )
        // Warm-up and identity loading touch disk, so they run on IO; withContext suspends until
        // each completes, which guarantees identity exists before securityCheck and the
        // installationId users below receive it.
        withContext(Dispatchers.IO) { warmUpStorage(storage) }
        val identity = withContext(Dispatchers.IO) {
            loadIdentity(identityProvider)
        }
        // Read once and shared by the session queue limit here and by the server factory at the
        // end.
        val transportConfiguration = configuration.transport()
        // This registry is the one session table shared by security, client and private message
        // sessions, the console feature, the map loop, the handler and the server; each session
        // queues at most maxQueuedMessagesPerSession messages.
        val sessions = TransportSessionRegistry(
            diagnostics = diagnostics,
            maxQueuedMessagesPerSession = transportConfiguration.maxQueuedMessagesPerSession,
        )
        // The security core owns pairing, authentication, authorization, revocation, roles, bans
        // and message keys; later services and the handler read those parts from it instead of
        // building their own.
        val securityCore = AlraLioSecurity(
            storage = storage,
            sessions = sessions,
            diagnostics = diagnostics,
            pairingSecurityGuard = securityCheck(identity),
            revocationHandler = securityPairing(pairingMapDelivery),
            permissionApplier = securityPairingCheck(pairingMapDelivery),
        )
        // The bridge is the single point of contact with the Bukkit server; console, announcer,
        // profile defaults, health, storage monitor, reply delivery, update restart check and the
        // map all go through it.
        val bridge = BukkitGamePlatformBridge(
            plugin = plugin,
            diagnostics = diagnostics,
            userRoleReader = bridgeRoleLookup(storage.userRoles),
            isUnderground = isUnderground,
        )
        // The adapter wraps the bridge and is reused below as presence, global chat, chat delivery
        // and online-player source.
        val adapter = BukkitPlatformAdapter(
            bridge = bridge,
            diagnostics = diagnostics,
        )
        // Console history is read relative to the JVM working directory, and access checks and
        // command execution are supplied as functions built from storage and the bridge.
        val console = BukkitConsoleService(
            capture = consoleCapture,
            historyReader = ConsoleHistoryReader(workingDirectory = Path.of("").toAbsolutePath()),
            diagnostics = diagnostics,
            isAccessGranted = consoleLogFilter(storage),
            executeCommand = consoleSink(bridge, this),
        )
        val proAnnouncer = BukkitProPurchaseAnnouncer(
            bridge = bridge,
            recipientRoles = proPurchaseRoleLookup(storage.userRoles),
        )
        // Announcements are recorded in storage and delivered through the announcer to recipients
        // chosen by role.
        val proAnnouncements = ProPurchaseAnnouncementService(
            storage.proPurchaseAnnouncements,
            announcer = proAnnouncer,
        )
        // Profile defaults come from the plugin, the bridge and the configured server name; this
        // service also backs the recipientKnown filters for push, private messages and custom
        // alerts.
        val serverProfile = ServerProfileService(
            defaults = BukkitServerProfileDefaultsProvider(
                plugin = plugin,
                bridge = bridge,
                configuredServerName = configuration.serverName,
            ),
            repository = storage.serverProfile,
        )
        val permissionAttachments = BukkitPlayerPermissionAttachments(plugin, bridge)
        // Core services supply player permissions, notification preferences and the player block
        // policy that almost every later sender consults.
        val coreServices = AlraLioCoreServices(
            storage = storage,
            security = securityCore,
            presence = adapter,
            permissionAttachments = permissionAttachments,
            diagnostics = diagnostics,
        )
        val playerPermissionService = coreServices.playerPermissions
        val notificationPreferenceService = coreServices.notificationPreferences
        // Health comes from the Paper-specific loader with the Bukkit provider as fallback; both
        // are given readers built from JvmResourceMonitor.
        val serverHealthProvider = PaperServerHealthProviderLoader.load(
            plugin = plugin,
            bridge = bridge,
            fallbackProvider = BukkitServerHealthProvider(
                plugin = plugin,
                bridge = bridge,
                reader = serverHealthReader(JvmResourceMonitor),
            ),
            reader = serverHealthLoader(JvmResourceMonitor),
            diagnostics = diagnostics,
        )
        // Paths are absolute and normalized so directory sizes compare consistently;
        // installedPluginJar is null whenever the plugin is not a AlraLioBukkitPlugin.
        val storageMonitor = ServerStorageMonitor(
            serverDirectory = Path.of("").toAbsolutePath().normalize(),
            dataDirectory = dataDirectory.toAbsolutePath().normalize(),
            installedPluginJar = (plugin as? AlraLioBukkitPlugin)?.installedJar,
            worldSize = storageMonitorSize(bridge, this),
            worldFiles = storageMonitorFiles(bridge, this),
        )

        // The player refresh finishes on IO before permissions are applied, so the ids taken from
        // adapter.onlinePlayers() cover everyone already connected when the runtime is created.
        withContext(Dispatchers.IO) { storageRefresh(players, adapter) }
        playerPermissionService.applyToOnlinePlayers(adapter.onlinePlayers().map { player -> player.id })
        // Prefer the numeric release prefix; otherwise cut off the build suffix.
        val minecraftVersion =
            Regex("^\\d+\\.\\d+(\\.\\d+)?").find(plugin.server.bukkitVersion)?.value
                ?: plugin.server.bukkitVersion.substringBefore('-')
        // For a bukkitVersion of "1.20.4-R0.1-SNAPSHOT" the pattern yields "1.20.4", for
        // "1.21-R0.1" it yields "1.21", and only a value without a leading digit.digit start falls
        // back to the text before its first dash. Downloaded language files are cached under
        // minecraft-lang, and a cache fallback is reported as a warning rather than failing
        // creation.
        val translations = MojangMinecraftTranslations(
            minecraftVersion = minecraftVersion,
            cacheDirectory = dataDirectory.resolve("minecraft-lang"),
            onCacheFallback = { _, failure ->
                reportPlatformWarning(diagnostics, "minecraft_translation_fallback", failure)
            },
        )
        // Client sessions serve as the event publisher for ingestion, the chat session sink and
        // the server's chat history.
        val clientSessions = TransportClientSessions(
            sessions = sessions,
            translations = translations,
            playerBlockPolicy = coreServices.playerBlocks,
        )
        val privateMessageSessions = TransportPrivateMessageSessions(sessions)
        // The reply repositories are shared between the reply services and the push outbox
        // planner, so push content and reply handling use the same stored replies.
        val joinReplies = storage.joinNotificationReplies
        val joinReplyService = JoinNotificationReplyService(
            replies = joinReplies,
            events = serverEventRepository,
            presence = adapter,
            playerDirectory = players,
            preferences = notificationPreferenceService,
            delivery = joinReplyDelivery(bridge),
            playerBlockPolicy = coreServices.playerBlocks,
        )
        val deathReplies = storage.deathNotificationReplies
        val deathReplyService = DeathNotificationReplyService(
            replies = deathReplies,
            events = serverEventRepository,
            presence = adapter,
            playerDirectory = players,
            preferences = notificationPreferenceService,
            delivery = deathReplyDelivery(bridge),
            playerBlockPolicy = coreServices.playerBlocks,
        )
        // Planned pushes go to devices in storage, are shaped by the notification policy,
        // encrypted per device and serialized with the server name; the sender installationId is
        // the identity's.
        val pushOutboxPlanner = PushOutboxPlanner(
            devices = storage.devices,
            presence = adapter,
            senderInstallationId = identity.installationId,
            notificationPolicy = PushNotificationPolicy(
                serverName = configuration.serverName,
                preferences = notificationPreferenceService,
                localizer = ServerEventLocalizer(translations),
                recipientKnown = pushOutboxRecipientFilter(serverProfile),
                playerBlockPolicy = coreServices.playerBlocks,
            ),
            diagnostics = diagnostics,
            encryptor = JcaPushPayloadEncryptor(),
            contentSerializer = PushNotificationContentSerializer(configuration.serverName),
            knownPlayers = players,
            joinReplies = joinReplies,
            deathReplies = deathReplies,
        )
        // Every server event is stored, published to connected clients and passed to the push
        // planner; updates, chat, custom alerts and the version feed all report through this one
        // service.
        val serverEvents = ServerEventIngestionService(
            repository = serverEventRepository,
            diagnostics = diagnostics,
            publisher = clientSessions,
            pushPlanner = pushOutboxPlanner,
        )
        // Restart settings are read from the JVM working directory, treated as the server
        // directory.
        val paperRestart = SpigotRestartConfiguration.fromServerDirectory(Path.of("").toAbsolutePath())
        // Build information comes from the plugin's class loader, falling back to the plugin.yml
        // version.
        val pluginBuild = PluginBuildInfo.load(
            classLoader = plugin.javaClass.classLoader,
            fallbackVersion = plugin.description.version,
        )
        // Arguments after the provider are positional; the release client is resolved lazily per
        // call, and downloads are staged in an update directory next to the data folder, inside
        // the plugins folder.
        val pluginUpdates = PluginUpdateManager(
            pluginBuild,
            { centralClientProvider()?.releases },
            dataDirectory,
            plugin.dataFolder.toPath().parent.resolve("update"),
            configuration.pluginUpdates,
            scope,
            pluginUpdateRestart(paperRestart),
            pluginUpdateRestartCheck(bridge, this),
            applyUpdate = pluginUpdateApply(serverEvents),
            onWarning = diagnostics,
        )
        // Chat is stored, pushed to client sessions, sent to the in-game chat through the adapter
        // and reported as server events.
        val chatService = ChatApplicationService(
            repository = storage.chat,
            clientSessions = clientSessions,
            globalChat = adapter,
            diagnostics = diagnostics,
            eventSink = chatEventSink(serverEvents),
        )
        // Each sender below gets its own encryptor and serializer instances, all stamped with the
        // same installationId and server name.
        val privateMessages = PrivateMessageSendService(
            senderInstallationId = identity.installationId,
            envelopes = storage.privateMessages,
            devices = storage.devices,
            recipients = storage.privateMessageRecipients,
            encryptor = JcaPrivateMessageEncryptor(),
            keys = securityCore.messageKeys,
            sessions = privateMessageSessions,
            presence = adapter,
            chatDelivery = adapter,
            pushPlanner = PrivateMessagePushPlanner(
                senderInstallationId = identity.installationId,
                encryptor = JcaPushPayloadEncryptor(),
                contentSerializer = PushNotificationContentSerializer(configuration.serverName),
            ),
            privateMessagePushPolicy = NotificationPreferencesPrivateMessagePushPolicy(
                notificationPreferenceService,
            ),
            recipientKnown = privateMessageSendFilter(serverProfile),
            playerBlockPolicy = coreServices.playerBlocks,
        )
        // Custom alerts are stored, planned as encrypted pushes to devices, published as server
        // events and filtered by preferences, known recipients and blocks.
        val customAlertSender = CustomAlertSendService(
            alerts = storage.customAlerts,
            devices = storage.devices,
            preferences = notificationPreferenceService,
            pushPlanner = CustomAlertPushPlanner(
                senderInstallationId = identity.installationId,
                encryptor = JcaPushPayloadEncryptor(),
                contentSerializer = PushNotificationContentSerializer(configuration.serverName),
            ),
            knownPlayers = players,
            diagnostics = diagnostics,
            recipientKnown = customAlertSendFilter(serverProfile),
            eventPublisher = serverEvents,
            playerBlockPolicy = coreServices.playerBlocks,
        )
        // Only constructed here; it is returned with the pairing and authentication it clears.
        val securityAttemptSweeper = SecurityAttemptSweeper(
            pairing = securityCore.pairing,
            authentication = securityCore.authentication,
        )
        // Its service is exposed to clients through the core features and sampled once more for
        // the platform name at the end.
        val transportSampler = ServerHealthSampler.create(
            provider = serverHealthProvider,
            storageMonitor = storageMonitor,
        )
        // Map tile data is kept in this path under the data folder and passed to the map as
        // processingDirectory.
        val mapProcessingDirectory = dataDirectory.resolve("map-material-tiles-v2.sqlite")
        // The cache limit is converted from MiB with a Long multiplier, so 512 becomes 536,870,912
        // bytes without Int overflow.
        val playerLocationMap = BukkitPlayerLocationMap(
            bridge = bridge,
            processingDirectory = mapProcessingDirectory,
            scope = scope,
            showPlayerHeads = configuration.worldMapShowPlayers,
            cacheBytesLimit = configuration.worldMapCacheMaxMib * 1_048_576L,
            backgroundRenderConfiguration = configuration.worldMapBackgroundRender,
            features = MapFeatures(
                advancedEnabled = configuration.worldMapsEnabled,
            ),
            requestAdvancedSource = locationMapSource(bridge, this),
            publishAdvancedTile = locationMapSink(bridge, this),
            refreshForegroundRegionCache = locationMapRefresh(bridge, this),
            onProcessingFailure = { failure ->
                reportPlatformWarning(diagnostics, "map_processing_failed", failure)
            },
        )
        // The same permission object guards both the map loop's updates and the PlayerMapFeature
        // requests.
        val mapPermissions = MapViewPermissions(
            mapPermissionsCheck(bridge, this),
            mapPermissionsRole(playerPermissionService),
        )
        // The map loop is CPU-bound, so it runs on Default inside the plugin scope and ends when
        // that scope is cancelled.
        scope.launch(Dispatchers.Default) {
            runMapLoop(sessions, playerLocationMap, mapPermissions, diagnostics)
        }
        // Central sync is network and disk work, hence IO; it receives the provider, not a bundle,
        // so a missing client at startup does not stop it.
        scope.launch(Dispatchers.IO) {
            runCentralClientSync(centralClientProvider, storage, diagnostics)
        }
        // Both providers wrap lambdas, so each query reads the current central bundle and sees
        // null when none is available.
        val pushQuotaStatus = CentralPushQuotaStatusProvider { centralClientProvider()?.push }
        val subscriptionProvider = CentralSubscriptionProvider { centralClientProvider()?.subscriptions }
        // Subscription handling combines push quota, central subscriptions, attribution of
        // purchases to players, stored push usage and billing attempts.
        val subscriptionCollaborators = SubscriptionCollaborators(
            pushQuotaStatus = pushQuotaStatus,
            subscriptionProvider = subscriptionProvider,
            attribution = SubscriptionAttributionService(
                attributions = storage.subscriptionAttributions,
                playerLookup = subscriptionsAttribution(this, proAnnouncements, diagnostics),
                onBound = subscriptionsNotify(players),
            ),
            usageReader = storage.pushUsage,
            billingAttempts = subscriptionsBillingAttempts(storage.billingAttempts),
        )
        // The handler's feature list is the core features followed by device enrollment, player
        // map, plugin updates, join and death replies and the console, all sharing the sessions
        // and security parts built above.
        val handler = AlraLioProtocolHandler(
            serverName = configuration.serverName,
            installationId = identity.installationId,
            pairing = securityCore.pairing,
            authentication = securityCore.authentication,
            authorization = securityCore.authorization,
            sessions = sessions,
            diagnostics = diagnostics,
            serverVersion = pluginBuild.version,
            features =
                coreProtocolFeatures(
                    securityCore,
                    coreServices,
                    chatService,
                    privateMessages,
                    profileStatsService,
                    transportSampler.service,
                    serverProfile,
                    widgetService,
                    subscriptionCollaborators,
                    translations,
                ) +
                    listOf<ProtocolFeature>(
                        DeviceEnrollmentFeature(
                            enrollment = DeviceEnrollmentService(
                                serverInstallationId = identity.installationId,
                                enrollments = storage.deviceEnrollments,
                                userRoles = storage.userRoles,
                                playerBans = storage.playerBans,
                            ),
                            management = DeviceManagementService(
                                devices = storage.devices,
                                enrollments = storage.deviceEnrollments,
                                revocations = securityCore.revocation,
                            ),
                        ),
                        PlayerMapFeature(
                            map = playerLocationMap,
                            permissionHandler = playerMapHandler(mapPermissions),
                        ),
                        PluginUpdateFeature(provider = pluginUpdates),
                        JoinNotificationReplyFeature(joinReplyService),
                        DeathNotificationReplyFeature(deathReplyService),
                        ConsoleFeature(
                            service = console,
                            sessions = sessions,
                            scope = scope,
                        ),
                    ),
        )
        // The last unnamed argument is positional; the created server receives the loaded identity
        // and the chat pieces so history and global chat come from the same sources as the
        // handler's.
        val server = AlraLioServerFactory(
            configuration = transportConfiguration,
            identityProvider = identityProvider,
            messageHandler = handler,
            sessions = sessions,
            diagnostics = diagnostics,
            false,
        ).create(
            identity = identity,
            chatRepository = storage.chat,
            chatHistory = clientSessions,
            globalChat = adapter,
            chatService = chatService,
            diagnostics = diagnostics,
        )
        // Everything the plugin needs later is returned together; the platform identifier comes
        // from one health sample taken at this moment, not a live value.
        return AlraLioRuntimeComponents(
            identity = identity,
            playerDirectory = players,
            pairing = securityCore.pairing,
            revocations = securityCore.revocation,
            roles = securityCore.roles,
            bans = securityCore.bans,
            playerPermissions = playerPermissionService,
            permissionAttachments = permissionAttachments,
            devices = storage.devices,
            sessions = sessions,
            chatService = chatService,
            privateMessages = privateMessages,
            messageKeys = securityCore.messageKeys,
            customAlerts = customAlertSender,
            playerBlocks = coreServices.playerBlocks,
            platformBridge = bridge,
            serverEvents = serverEvents,
            server = AlraLioPluginLifecycle(server),
            securityAttemptSweeper = securityAttemptSweeper,
            mobKillCapture = mobKillCapture,
            blockActivityCapture = blockActivityCapture,
            dailyRollupSweeper = dailyRollups,
            serverHealthSampler = transportSampler,
            dataDirectory = dataDirectory,
            pushOutbox = storage.pushOutbox,
            offlineAlertSync = storage.offlineAlertSync,
            proPurchaseAnnouncements = proAnnouncements,
            proPurchaseAnnouncer = proAnnouncer,
            platformAdapter = adapter,
            paperSpigotFamilyIdentifier = transportSampler.service.health().platformName,
            pluginUpdates = pluginUpdates,
            pluginVersionFeed = pluginVersionFeed(
                storage.pluginVersions,
                pluginBuild,
                serverEvents,
            ),
        )
    }
}
