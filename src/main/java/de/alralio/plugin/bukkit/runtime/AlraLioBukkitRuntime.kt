/*
 * Runs the plugin's whole lifecycle on a Bukkit server. start checks the server's online mode,
 * hooks console capture and launches an IO coroutine that builds diagnostics, the runtime
 * components, background jobs and the central runtime. The components, configuration and
 * diagnostics sit in volatile fields, and helpers built at construction read them through lambdas,
 * so they see values filled in later and null after stop clears them. Queries such as isReady,
 * statusLine and pairedDevices return fallbacks until components exist. stop tears things down in
 * a fixed order and cancels the shared scope, so coroutines launched on it afterwards do not run.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.RejectedPushTargetService
import de.alralio.apptransport.protocol.console.ConsoleCaptureStream
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.LogbackDiagnosticsLoggerFactory
import de.alralio.observability.MutableDiagnosticsConfigurationProvider
import de.alralio.platform.bukkit.AlraLioBukkitPermission
import de.alralio.plugin.bukkit.command.RuntimeCommandActions
import de.alralio.plugin.bukkit.console.Log4jConsoleAppender
import de.alralio.plugin.bukkit.console.Log4jDiagnosticsConsoleSink
import de.alralio.plugin.bukkit.event.LivePlayerStateBroadcaster
import de.alralio.plugin.bukkit.event.AlraLioEventCapture
import de.alralio.plugin.bukkit.event.AlraLioServerEventListener
import de.alralio.plugin.bukkit.event.PlayerSessionTasks
import de.alralio.plugin.bukkit.localization.MinecraftMessages
import de.alralio.plugin.bukkit.pairing.PairingMapDelivery
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class AlraLioBukkitRuntime(private val plugin: JavaPlugin) {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. The handler reads
     * diagnostics at failure time, not at construction, so it logs through the diagnostics logger
     * once initialize has set it.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, exception ->
                val logger = diagnostics
                // A failure before initialize assigns diagnostics, for example createDiagnostics
                // itself throwing, can only go to the plugin's own logger.
                if (logger == null) {
                    plugin.logger.severe("AlraLio initialization failed before diagnostics were available.")
                    return@CoroutineExceptionHandler
                }
                logger.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.LIFECYCLE,
                        name = "bukkit_runtime_task_failed",
                        throwable = exception,
                    ),
                )
            },
    )

    private val consoleCapture = ConsoleCaptureStream()
    /**
     * The lambda is evaluated on each use, so the broadcaster can exist before the components; it
     * yields null before initialize publishes them and after stop clears them.
     */
    private val livePlayerState = LivePlayerStateBroadcaster(plugin, scope) { components?.sessions }
    /**
     * The factory gets the underground check as a method reference bound to the same broadcaster
     * that polls the environment.
     */
    private val runtimeFactory =
        AlraLioRuntimeFactory(
            plugin = plugin,
            scope = scope,
            consoleCapture = consoleCapture,
            isUnderground = livePlayerState::isUnderground,
        )
    private val shutdownCoordinator = BukkitRuntimeShutdownCoordinator(scope)
    /**
     * Event capture, command actions and session tasks all take provider lambdas rather than
     * values, because every value they need is still null when this constructor runs.
     */
    private val eventCapture =
        AlraLioEventCapture(
            scope = scope,
            componentsProvider = { components },
            diagnosticsProvider = { diagnostics },
        )
    private val pairingMapDelivery = PairingMapDelivery(plugin)
    internal val commandActions =
        RuntimeCommandActions(
            plugin = plugin,
            scope = scope,
            components = { components },
            configuration = { configuration },
            diagnostics = { diagnostics },
            pairingMapDelivery = pairingMapDelivery,
        )
    private val playerSessions =
        PlayerSessionTasks(
            plugin = plugin,
            scope = scope,
            componentsProvider = { components },
            configurationProvider = { configuration },
            diagnosticsProvider = { diagnostics },
        )
    /**
     * The flag lets only one start proceed at a time. It is set by an accepted start and cleared
     * by stop or by an identity rejection.
     */
    private val starting = AtomicBoolean(false)
    private var startupJob: Job? = null

    /**
     * Stays null until runtimeFactory.create returns inside initialize; isReady and most queries
     * key off this field.
     */
    @Volatile private var components: AlraLioRuntimeComponents? = null

    @Volatile private var configuration: AlraLioBukkitConfiguration? = null

    @Volatile private var backgroundJobs: RuntimeBackgroundJobs? = null

    @Volatile private var diagnostics: DiagnosticsLoggerInterface? = null

    /**
     * Written from the startup coroutine and read by the centralClientProvider lambda handed to the
     * factory.
     */
    private var centralRuntime: CentralRuntime? = null

    @Volatile
    private var consoleAppender: Log4jConsoleAppender? = null

    @Volatile
    private var consoleAppenderFailure: Throwable? = null

    /**
     * Each call builds a new listener over the same shared capture, broadcaster and session
     * objects.
     */
    fun eventListener(): Listener {
        return AlraLioServerEventListener(eventCapture, livePlayerState, playerSessions)
    }

    /**
     * Registers the listener first, then purges maps that are already loaded.
     */
    internal fun registerPairingMapListener() {
        plugin.server.pluginManager.registerEvents(pairingMapDelivery, plugin)
        pairingMapDelivery.purgeLoadedMaps()
    }

    /**
     * Starts initialization off the server thread. Returns false if the runtime is already starting or
     * if server identity verification failed.
     */
    fun start(configuration: AlraLioBukkitConfiguration): Boolean {
        // compareAndSet lets exactly one caller through; a second call while starting returns
        // false and changes nothing.
        if (!starting.compareAndSet(false, true)) {
            return false
        }
        // Stored before the identity check, so after a rejection statusLine reports not_ready
        // rather than starting.
        this.configuration = configuration
        // On an offline-mode server a diagnostics logger is created just to record the rejection.
        // The flag is reset and the scope cancelled, so no startup coroutine ever runs.
        if (!VerifiedMinecraftIdentityRequirement.isSatisfiedBy(plugin.server.onlineMode)) {
            reportUnverifiedMinecraftIdentity(configuration)
            starting.set(false)
            scope.cancel()
            return false
        }
        // Both ordinary exceptions and LinkageError, which covers Log4j classes missing at run
        // time, are caught. A half-created appender is closed, and startup goes on without console
        // capture.
        try {
            val appender = Log4jConsoleAppender.create(consoleCapture)
            consoleAppender = appender
            appender.attach()
        } catch (exception: Exception) {
            consoleAppenderFailure = exception
            consoleAppender?.close()
            consoleAppender = null
        } catch (error: LinkageError) {
            consoleAppenderFailure = error
            consoleAppender?.close()
            consoleAppender = null
        }
        // initialize runs on Dispatchers.IO. A true return only means startup was launched, so
        // isReady can still be false right afterwards.
        startupJob = scope.launch { initialize(configuration) }
        livePlayerState.startEnvironmentPolling()
        return true
    }

    /**
     * These first steps run on every call, even when start never succeeded.
     */
    fun stop() {
        pairingMapDelivery.close()
        livePlayerState.stopEnvironmentPolling()
        consoleAppender?.close()
        consoleAppender = null
        // If no start is active, either because it never ran or because a rejection or an earlier
        // stop already reset the flag, only the diagnostics logger is closed. That logger may be
        // the one created for the identity rejection.
        if (!starting.compareAndSet(true, false)) {
            diagnostics?.close()
            diagnostics = null
            return
        }
        // Each field is copied and then nulled before teardown. Concurrent readers then see the
        // runtime as not ready instead of using components that are half shut down.
        val logger = diagnostics
        val components = components
        val startupJob = startupJob
        this.startupJob = null
        val centralRuntime = centralRuntime
        this.centralRuntime = null
        this.components = null
        val jobs = backgroundJobs
        backgroundJobs = null
        // runBlocking makes the calling thread wait until every permission attachment is cleared.
        components?.playerPermissionAttachments?.let { attachments ->
            runBlocking { attachments.clearAll() }
        }
        // The coordinator gets the snapshots, including a startup job that may still be running,
        // and handles the rest of the shutdown order.
        shutdownCoordinator.stop(
            startupJob = startupJob,
            components = components,
            backgroundJobs = jobs,
            centralRuntime = centralRuntime,
            diagnostics = logger,
        )
        // The scope is cancelled only after the coordinator returns. Diagnostics are closed last,
        // so the earlier shutdown steps can still log.
        scope.cancel()
        diagnostics?.close()
        diagnostics = null
    }

    fun isReady(): Boolean = components != null

    fun configuration(): AlraLioBukkitConfiguration? = configuration

    fun diagnostics(): DiagnosticsLoggerInterface? = diagnostics

    /**
     * Returns false when there is no configuration yet or when the config file cannot be saved.
     * With externalPort null, the server.external-port key is left alone and the current port is
     * kept in memory.
     */
    fun setAdvertisedHost(host: String, externalPort: Int? = null): Boolean {
        val current = configuration ?: return false
        return try {
            plugin.config.set("server.advertised-host", host)
            if (externalPort != null) {
                plugin.config.set("server.external-port", externalPort)
            }
            plugin.saveConfig()
            // The in-memory configuration changes only after saveConfig succeeds, so a failed save
            // leaves both the file's saved state and memory as they were.
            configuration = current.withAdvertisedHost(host).copy(externalPort = externalPort ?: current.externalPort)
            diagnostics?.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "advertised_host_configured",
                    fields = mapOf("endpoint" to (configuration?.endpoint ?: "")),
                ),
            )
            true
        } catch (exception: Exception) {
            diagnostics?.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "advertised_host_save_failed",
                    throwable = exception,
                ),
            )
            false
        }
    }

    /**
     * The checks run in order. No configuration means starting, no components means not_ready, and
     * no endpoint means not_configured. Only Player senders supply a locale; console senders pass
     * null.
     */
    fun statusLine(sender: CommandSender? = null): String {
        val current = configuration
        val activeComponents = components
        val endpoint = current?.endpoint
        val locale = (sender as? Player)?.locale
        return when {
            current == null -> MinecraftMessages.message(locale, "status.starting")
            activeComponents == null -> MinecraftMessages.message(locale, "status.not_ready")
            endpoint == null -> MinecraftMessages.message(locale, "status.not_configured")
            else ->
                MinecraftMessages.message(
                    locale,
                    "status.running",
                    endpoint,
                    activeComponents.identity.certificateSha256Fingerprint,
                )
        }
    }

    /**
     * Before the components are ready this returns false for everyone, including admins.
     */
    fun isAdmin(sender: CommandSender): Boolean = components?.bridge?.isAlraLioAdmin(sender) ?: false

    /**
     * Admins skip the node check; anyone else falls back to Bukkit's own permission lookup.
     */
    fun hasPermission(sender: CommandSender, permission: AlraLioBukkitPermission): Boolean {
        return isAdmin(sender) || sender.hasPermission(permission.node)
    }

    fun pairedDevices(): List<PairedDevice> = components?.deviceRepository?.all() ?: emptyList()

    fun isBanned(userId: UserId): Boolean = components?.playerBanService?.isBanned(userId) ?: false

    fun bannedUserIds(): Set<UserId> = components?.playerBanService?.bannedUserIds() ?: emptySet()

    /**
     * A device is pending when its user id matches the given string and it has neither an approval
     * nor a revocation time. Before ready the list is empty, because pairedDevices is empty.
     */
    fun pendingDevices(userId: String): List<PairedDevice> {
        return pairedDevices().filter { it.userId.value == userId && it.approvedAt == null && it.revokedAt == null }
    }

    /**
     * Logs go to a logs folder under the plugin's data folder. The Log4j console sink may be
     * absent, so createIfAvailable is used.
     */
    private fun createDiagnostics(configuration: AlraLioBukkitConfiguration): DiagnosticsLoggerInterface {
        val factory = LogbackDiagnosticsLoggerFactory()
        return BukkitDiagnosticsLogger(
            factory.create(
                logDirectory = plugin.dataFolder.toPath().resolve("logs"),
                configurationProvider = MutableDiagnosticsConfigurationProvider(configuration.diagnostics),
                consoleSink = Log4jDiagnosticsConsoleSink.createIfAvailable(),
                includeConsoleStackTraces = false,
            ),
        )
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun initialize(configuration: AlraLioBukkitConfiguration) {
        val diagnostics = createDiagnostics(configuration)
        this.diagnostics = diagnostics
        // Reports the appender failure saved by start, now that a logger exists.
        consoleAppenderFailure?.let { failure ->
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "console_capture_unavailable",
                    throwable = failure,
                ),
            )
        }
        // Every step below runs inside one try, so any non-cancellation failure ends startup with
        // a single bukkit_plugin_start_failed event.
        try {
            val components =
                runtimeFactory.create(
                    configuration,
                    diagnostics,
                    pairingMapDelivery,
                    centralClientProvider = { centralRuntime?.client },
                )
            // Components are published, and background jobs and event capture started, before the
            // enabled check. A plugin that was disabled during startup still gets these, and stop
            // later tears them down.
            this.components = components
            backgroundJobs = RuntimeBackgroundJobs.start(components, scope)
            eventCapture.activate(components.serverEventService)
            // If the plugin was disabled while components were being built, lifecycle.onEnable and
            // the central runtime are skipped.
            if (!plugin.isEnabled) {
                return
            }
            components.lifecycle.onEnable()
            // The safe call below allows create to return null, in which case no central runtime
            // is started and centralClientProvider yields null.
            val newCentralRuntime =
                CentralRuntime.create(
                    configuration = configuration,
                    installationId = components.identity.installationId,
                    dataDirectory = components.dataDirectory,
                    outboxRepository = components.pushOutboxRepository,
                    offlineAlertSync = components.offlineAlertSync,
                    rejectedPushTargets =
                        RejectedPushTargetService(
                            components.deviceRepository,
                            diagnostics,
                        ),
                    playerPresence = components.platformAdapter,
                    platformName = components.serverPlatformName,
                    pluginVersion = plugin.description.version,
                    diagnostics = diagnostics,
                    pluginUpdateManager = components.pluginUpdateManager,
                    scope = scope,
                    awaitAlraLioDataBytes = components.serverHealthSampler::awaitAlraLioDataBytes,
                )
            centralRuntime = newCentralRuntime
            newCentralRuntime?.start()
            // A failure to record the plugin version is only logged and does not abort startup.
            // Cancellation is rethrown so that stop's cancellation still ends the coroutine.
            try {
                components.recordPluginVersion()
            } catch (exception: CancellationException) {
                throw exception
            } catch (
                @Suppress("TooGenericExceptionCaught") exception: Exception,
            ) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.ERROR,
                        category = DiagnosticCategory.PERSISTENCE,
                        name = "plugin_version_record_failed",
                        throwable = exception,
                    ),
                )
            }
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "bukkit_plugin_ready",
                    fields =
                        mapOf(
                            "endpoint" to (configuration.endpoint ?: ""),
                            "pluginVersion" to plugin.description.version,
                        ),
                ),
            )
            // A missing advertised host does not fail startup; it is logged as a warning with the
            // command and config key that set it.
            if (!configuration.isHostConfigured) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.WARN,
                        category = DiagnosticCategory.LIFECYCLE,
                        name = "advertised_host_not_configured",
                        fields =
                            mapOf(
                                "hint" to
                                    "Pairing is disabled until server.advertised-host is set with /alralio host <address> or in config.yml.",
                            ),
                    ),
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (
            @Suppress("TooGenericExceptionCaught") exception: Exception,
        ) {
            // Any fields assigned before the failure, such as components or background jobs, stay
            // published, and stop cleans them up.
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.LIFECYCLE,
                    name = "bukkit_plugin_start_failed",
                    fields = mapOf("endpoint" to (configuration.endpoint ?: "")),
                    throwable = exception,
                ),
            )
        }
    }

    /**
     * This logger is stored in the diagnostics field so that the later stop call closes it.
     * serverOnlineMode is written as a literal because this path is reached only when the
     * online-mode check fails.
     */
    private fun reportUnverifiedMinecraftIdentity(configuration: AlraLioBukkitConfiguration) {
        val rejectionDiagnostics = createDiagnostics(configuration)
        diagnostics = rejectionDiagnostics
        rejectionDiagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.WARN,
                category = DiagnosticCategory.LIFECYCLE,
                name = "bukkit_plugin_disabled_unverified_minecraft_identity",
                fields =
                    mapOf(
                        "reason" to "Verified Minecraft identities are required.",
                        "serverOnlineMode" to "false",
                        "requiredConfiguration" to "online-mode=true",
                    ),
            ),
        )
    }
}
