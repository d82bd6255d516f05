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
/*
 * Records a non-fatal platform failure as a WARN diagnostic event in the PLATFORM category, using
 * the caller's name as the event code and attaching the throwable to the event.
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
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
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
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

internal fun reportPlatformWarning(
    diagnostics: DiagnosticsLoggerInterface,
    name: String,
    failure: Throwable,
) {
    diagnostics.record(
        DiagnosticEvent(
            level = DiagnosticsLevel.WARN,
            category = DiagnosticCategory.PLATFORM,
            name = name,
            throwable = failure,
        ),
    )
}

/**
 * Holds the collaborators every created runtime shares: the JavaPlugin for folders, version and
 * server access, the CoroutineScope that background loops, update work and the map renderer run
 * in, the console capture stream, and the isUnderground predicate handed through to the platform
 * bridge.
 */
@Suppress("LongParameterList")
internal class AlraLioRuntimeFactory(
    val plugin: JavaPlugin,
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
            repository = serverEventRepository,
            blockActivity = blockActivityCapture,
        )
        // The same mob kill capture feeds the daily rollups and is returned in the components.
        val mobKillCapture = MobKillCapture(storage.mobKills, diagnostics)
        // A single aggregator over events, PvP kills and mob kills serves both the daily rollups
        // and the since-last-login widget, so both compute metric windows the same way.
        val metricAggregator = MetricWindowAggregator(
            serverEventRepository = serverEventRepository,
            pvpKills = storage.pvpKills,
            mobKills = storage.mobKills,
        )
        // Rollups are written to storage.dailyMetricRollups, the same repository
        // MetricBaselineCalculator reads below as its baseline; the sweeper is only constructed
        // here and handed back in the components.
        val dailyRollups = DailyRollupSweeper(
            DailyRollupService(
                aggregator = metricAggregator,
                rollupRepository = storage.dailyMetricRollups,
                mobKillCapture = mobKillCapture,
            ),
        )
        // The widget combines the player's since-last-login window, aggregated metrics, baselines
        // from stored rollups and a notability score with recent events, mob kills and block
        // highlights.
        val widgetService = SinceLastLoginWidgetService(
            windowResolver = SinceLastLoginWindowResolver(serverEventRepository),
            aggregator = metricAggregator,
            baselineCalculator = MetricBaselineCalculator(storage.dailyMetricRollups),
            scoringService = NotabilityScoringService(),
            playerDirectory = players,
            eventCollector = SinceLastLoginEventCollector(serverEventRepository, players),
            mobKills = storage.mobKills,
            blockHighlights = BlockActivityHighlightService(blockActivityCapture),
        )
        // Warm-up and identity loading touch disk, so they run on IO; withContext suspends until
        // each completes, which guarantees identity exists before the approval notifier and the
        // installationId users below receive it.
        withContext(Dispatchers.IO) { storage.initialize() }
        val identity = withContext(Dispatchers.IO) {
            LoadedIdentityLoader(identityProvider)()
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
            onManualPairingPending = DeviceApprovalNotifier(identity)::invoke,
            isQrGrantActive = PairingAuthorizer(pairingMapDelivery),
            onPairingCompleted = PairingWithdrawal(pairingMapDelivery)::invoke,
        )
        // The bridge is the single point of contact with the Bukkit server; console, announcer,
        // profile defaults, health, storage monitor, reply delivery, update restart check and the
        // map all go through it.
        val bridge = BukkitGamePlatformBridge(
            plugin = plugin,
            diagnostics = diagnostics,
            isAdmin = AdminRoleCheck(storage.userRoles),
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
            historyReader = ConsoleHistoryReader(serverRoot = Path.of("").toAbsolutePath()),
            diagnostics = diagnostics,
            isAdminBeforeDispatch = ConsoleAdminCheck(storage)::invoke,
            dispatchCommand = ConsoleCommandRunner(bridge, this)::invoke,
        )
        val proAnnouncer = BukkitProPurchaseAnnouncer(
            bridge = bridge,
            recipientRoles = SqliteUserRoleAdminBridge(storage.userRoles),
        )
        // Announcements are recorded in storage and delivered through the announcer to recipients
        // chosen by role.
        val proAnnouncements = ProPurchaseAnnouncementService(
            storage.proPurchaseAnnouncements,
            announcer = proAnnouncer,
        )
        // Profile defaults come from the plugin, the bridge and the configured server name; this
        // service also backs the server name providers for push, private messages and custom
        // alerts.
        val serverProfile = ServerProfileService(
            defaultsProvider = BukkitServerProfileDefaultsProvider(
                plugin = plugin,
                bridge = bridge,
                configuredName = configuration.serverName,
            ),
            repository = storage.serverProfile,
        )
        val permissionAttachments = BukkitPlayerPermissionAttachments(plugin, bridge)
        // Core services supply player permissions, notification preferences and the player block
        // policy that almost every later sender consults.
        val coreServices = AlraLioCoreServices(
            storage = storage,
            security = securityCore,
            playerPresence = adapter,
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
            fallback = BukkitServerHealthProvider(
                plugin = plugin,
                bridge = bridge,
                reader = ServerHealthResourceSnapshot(JvmResourceMonitor),
            ),
            measureResources = ServerHealthResourceMeasure(JvmResourceMonitor),
            diagnostics = diagnostics,
        )
        // Paths are absolute and normalized so directory sizes compare consistently;
        // installedPluginJar is null whenever the plugin is not a AlraLioBukkitPlugin.
        val storageMonitor = ServerStorageMonitor(
            serverDirectory = Path.of("").toAbsolutePath().normalize(),
            pluginDataDirectory = dataDirectory.toAbsolutePath().normalize(),
            pluginJar = (plugin as? AlraLioBukkitPlugin)?.installedJar,
            worldDirectories = StorageWorldFolders(bridge, this)::invoke,
            pluginDirectories = { storageMonitorPaths(bridge, this) },
        )

        // The player refresh finishes on IO before permissions are applied, so the ids taken from
        // adapter.onlinePlayers() cover everyone already connected when the runtime is created.
        withContext(Dispatchers.IO) { players.replaceStartupSnapshot(adapter.knownPlayers()) }
        playerPermissionService.applyToOnlinePlayers(adapter.onlinePlayers().map { player -> player.id })
        // Players already online when the plugin enables get no join event, so their sessions start
        // here, as a join would record them.
        val sessionStartedAt = System.currentTimeMillis()
        adapter.onlinePlayers().forEach { player -> bridge.recordSessionStart(UUID.fromString(player.id.value), sessionStartedAt) }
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
            blocks = coreServices.playerBlocks,
        )
        val privateMessageSessions = TransportPrivateMessageSessions(sessions)
        // The reply repositories are shared between the reply services and the push outbox
        // planner, so push content and reply handling use the same stored replies.
        val joinReplies = storage.joinNotificationReplies
        val joinReplyService = JoinNotificationReplyService(
            repository = joinReplies,
            events = serverEventRepository,
            presence = adapter,
            players = players,
            preferences = notificationPreferenceService,
            deliver = JoinReplyServiceFunction(bridge)::invoke,
            blocks = coreServices.playerBlocks,
        )
        val deathReplies = storage.deathNotificationReplies
        val deathReplyService = DeathNotificationReplyService(
            repository = deathReplies,
            events = serverEventRepository,
            presence = adapter,
            players = players,
            preferences = notificationPreferenceService,
            deliver = DeathReplyServiceFunction(bridge)::invoke,
            blocks = coreServices.playerBlocks,
        )
        // Planned pushes go to devices in storage, are shaped by the notification policy,
        // encrypted per device and serialized with the server name; the sender installationId is
        // the identity's.
        val pushOutboxPlanner = PushOutboxPlanner(
            deviceRepository = storage.devices,
            playerPresence = adapter,
            installationId = identity.installationId,
            policy = PushNotificationPolicy(
                serverName = configuration.serverName,
                preferencesService = notificationPreferenceService,
                eventLocalizer = ServerEventLocalizer(translations),
                serverNameProvider = PushOutboxPlannerName(serverProfile)::invoke,
                blocks = coreServices.playerBlocks,
            ),
            diagnostics = diagnostics,
            encryptor = JcaPushPayloadEncryptor(),
            contentSerializer = PushNotificationContentSerializer(configuration.serverName),
            playerDirectory = players,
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
            pushOutboxPlanner = pushOutboxPlanner,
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
            PluginUpdateAvailability(paperRestart)::invoke,
            ServerRestartAction(bridge, this)::invoke,
            onUpdateAvailable = PluginUpdateEventRecorder(serverEvents)::invoke,
            diagnostics = diagnostics,
        )
        // Chat is stored, pushed to client sessions, sent to the in-game chat through the adapter
        // and reported as server events.
        val chatService = ChatApplicationService(
            repository = storage.chat,
            sessions = clientSessions,
            globalChat = adapter,
            diagnostics = diagnostics,
            recordServerEvent = ServerEventRecordFunction(serverEvents),
        )
        // Each sender below gets its own encryptor and serializer instances, all stamped with the
        // same installationId and server name.
        val privateMessages = PrivateMessageSendService(
            serverInstallationId = identity.installationId,
            repository = storage.privateMessages,
            devices = storage.devices,
            recipients = storage.privateMessageRecipients,
            encryptor = JcaPrivateMessageEncryptor(),
            messageKeys = securityCore.messageKeys,
            sessions = privateMessageSessions,
            playerPresence = adapter,
            privateChat = adapter,
            pushPlanner = PrivateMessagePushPlanner(
                installationId = identity.installationId,
                encryptor = JcaPushPayloadEncryptor(),
                contentSerializer = PushNotificationContentSerializer(configuration.serverName),
            ),
            pushPreferencePolicy = NotificationPreferencesPrivateMessagePushPolicy(
                notificationPreferenceService,
            ),
            serverNameProvider = PrivateMessageSenderName(serverProfile)::invoke,
            blocks = coreServices.playerBlocks,
        )
        // Custom alerts are stored, planned as encrypted pushes to devices, published as server
        // events and filtered by preferences, known recipients and blocks.
        val customAlertSender = CustomAlertSendService(
            repository = storage.customAlerts,
            devices = storage.devices,
            preferences = notificationPreferenceService,
            pushPlanner = CustomAlertPushPlanner(
                installationId = identity.installationId,
                encryptor = JcaPushPayloadEncryptor(),
                contentSerializer = PushNotificationContentSerializer(configuration.serverName),
            ),
            players = players,
            diagnostics = diagnostics,
            serverNameProvider = CustomAlertNameProvider(serverProfile)::invoke,
            events = serverEvents,
            blocks = coreServices.playerBlocks,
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
        // tileCachePath.
        val mapProcessingDirectory = dataDirectory.resolve("map-material-tiles-v2.sqlite")
        // The cache limit is converted from MiB with a Long multiplier, so 512 becomes 536,870,912
        // bytes without Int overflow.
        val playerLocationMap = BukkitPlayerLocationMap(
            bridge = bridge,
            tileCachePath = mapProcessingDirectory,
            scope = scope,
            showPlayers = configuration.worldMapShowPlayers,
            cacheMaxBytes = configuration.worldMapCacheMaxMib * 1_048_576L,
            backgroundRender = configuration.worldMapBackgroundRender,
            initialFeatures = MapFeatures(
                worldMapsEnabled = configuration.worldMapsEnabled,
            ),
            persistFeatures = LocationMapFeaturesSetter(bridge, this)::invoke,
            persistCacheLimit = LocationMapCacheSetter(bridge, this)::invoke,
            persistBackgroundRender = LocationMapBackgroundSetter(bridge, this)::invoke,
            reportMapError = { failure ->
                reportPlatformWarning(diagnostics, "map_processing_failed", failure)
            },
        )
        // The same permission object guards both the map loop's updates and the PlayerMapFeature
        // requests.
        val mapPermissions = MapViewPermissions(
            MapPermissionsLoader(bridge, this)::invoke,
            MapPermissionCheck(playerPermissionService)::invoke,
        )
        // The map loop is CPU-bound, so it runs on Default inside the plugin scope and ends when
        // that scope is cancelled.
        scope.launch(Dispatchers.Default) {
            runMapLoop(sessions, playerLocationMap, mapPermissions, diagnostics)
        }
        // Central sync is network and disk work, hence IO; it receives the provider, not a bundle,
        // so a missing client at startup does not stop it.
        scope.launch(Dispatchers.IO) {
            BillingAttemptDeliveryLoop(centralClientProvider, storage, diagnostics).deliver(this)
        }
        // Both providers wrap lambdas, so each query reads the current central bundle and sees
        // null when none is available.
        val pushQuotaStatus = CentralPushQuotaStatusProvider { centralClientProvider()?.push }
        val subscriptionProvider = CentralSubscriptionProvider { centralClientProvider()?.subscriptions }
        // Subscription handling combines push quota, central subscriptions, attribution of
        // purchases to players, stored push usage and billing attempts.
        val subscriptionCollaborators = SubscriptionCollaborators(
            pushQuotaStatusProvider = pushQuotaStatus,
            subscriptionProvider = subscriptionProvider,
            attributionService = SubscriptionAttributionService(
                repository = storage.subscriptionAttributions,
                onPurchase = { playerName, productId -> announceProPurchase(proAnnouncements, diagnostics, playerName, productId) },
                username = { userId -> notificationUsername(players, userId) },
            ),
            pushUsageRepository = storage.pushUsage,
            recordAttempt = { attempt -> saveBillingAttempt(storage.billingAttempts, attempt) },
        )
        // The handler's feature list is the core features followed by device enrollment, player
        // map, plugin updates, join and death replies and the console, all sharing the sessions
        // and security parts built above.
        val handler = AlraLioProtocolHandler(
            serverName = configuration.serverName,
            serverInstallationId = identity.installationId,
            pairingService = securityCore.pairing,
            deviceAuthenticationService = securityCore.authentication,
            deviceAuthorizationService = securityCore.authorization,
            sessions = sessions,
            diagnostics = diagnostics,
            pluginVersion = pluginBuild.version,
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
                                installationId = identity.installationId,
                                repository = storage.deviceEnrollments,
                                roles = storage.userRoles,
                                bans = storage.playerBans,
                            ),
                            management = DeviceManagementService(
                                devices = storage.devices,
                                enrollment = storage.deviceEnrollments,
                                revocation = securityCore.revocation,
                            ),
                        ),
                        PlayerMapFeature(
                            locationMap = playerLocationMap,
                            canViewMap = ViewPermissionCheck(mapPermissions)::invoke,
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
            transportConfiguration = transportConfiguration,
            identityProvider = identityProvider,
            messageHandler = handler,
            sessions = sessions,
            diagnostics = diagnostics,
            false,
        ).create(
            identity = identity,
            chatRepository = storage.chat,
            clientSessions = clientSessions,
            globalChat = adapter,
            chatService = chatService,
            diagnostics = diagnostics,
        )
        // Everything the plugin needs later is returned together; the platform identifier comes
        // from one health sample taken at this moment, not a live value.
        return AlraLioRuntimeComponents(
            identity = identity,
            notificationPlayerDirectory = players,
            pairingService = securityCore.pairing,
            deviceRevocationService = securityCore.revocation,
            deviceRoleService = securityCore.roles,
            playerBanService = securityCore.bans,
            playerPermissionService = playerPermissionService,
            playerPermissionAttachments = permissionAttachments,
            deviceRepository = storage.devices,
            sessions = sessions,
            chatService = chatService,
            privateMessageSendService = privateMessages,
            messageKeyService = securityCore.messageKeys,
            customAlertSendService = customAlertSender,
            playerBlockService = coreServices.playerBlocks,
            bridge = bridge,
            serverEventService = serverEvents,
            lifecycle = AlraLioPluginLifecycle(server),
            securityAttemptSweeper = securityAttemptSweeper,
            mobKillCapture = mobKillCapture,
            blockActivityCapture = blockActivityCapture,
            dailyRollupSweeper = dailyRollups,
            serverHealthSampler = transportSampler,
            dataDirectory = dataDirectory,
            pushOutboxRepository = storage.pushOutbox,
            offlineAlertSync = storage.offlineAlertSync,
            proPurchaseAnnouncements = proAnnouncements,
            proPurchaseAnnouncer = proAnnouncer,
            platformAdapter = adapter,
            serverPlatformName = transportSampler.service.health().platformName,
            pluginUpdateManager = pluginUpdates,
            recordPluginVersion = PluginStartRecorder(
                storage.pluginVersions,
                pluginBuild,
                serverEvents,
            )::record,
        )
    }
}

/**
 * Samples watched map positions and world player lists whenever the session registry asks for a
 * sample, until the calling coroutine is cancelled. A failed sample is reported and the loop waits
 * for the next request.
 */
private suspend fun runMapLoop(
    sessions: TransportSessionRegistry,
    map: BukkitPlayerLocationMap,
    mapPermissions: MapViewPermissions,
    diagnostics: DiagnosticsLoggerInterface,
) {
    while (currentCoroutineContext().isActive) {
        sessions.awaitMapPositionSample()
        try {
            sessions.sampleMapPositions(map::onlinePositions, mapPermissions::current, map::worldPlayers)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            reportPlatformWarning(diagnostics, "map_position_sample_failed", exception)
        }
    }
}
