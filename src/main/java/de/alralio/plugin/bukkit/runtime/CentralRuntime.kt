/*
 * Keeps one plugin installation connected to the central service: it registers, sends heartbeats,
 * and drives the push outbox, offline-alert sync, storage reports and plugin update checks as
 * coroutines in the supplied scope. The shared ready flag is set only by the heartbeat loop, and
 * every other loop and the outbox worker check it before touching the network, so a failed request
 * pauses them all until the next successful heartbeat. create builds the object, start launches
 * the loops once, and stop, flushOutboxOnce or confirmCleanShutdown wind them down. The runtime id
 * is fresh for every instance and names this process run in heartbeats and offline-alert calls.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.notifications.outbox.PushOutboxRetryPolicy
import de.alralio.application.notifications.outbox.PushOutboxWakeup
import de.alralio.application.notifications.outbox.PushOutboxWorker
import de.alralio.application.security.devices.RejectedPushTarget
import de.alralio.application.security.devices.RejectedPushTargetService
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.centralapi.installations.InstallationRuntimeRequest
import de.alralio.centralapi.installations.InvalidPushTarget
import de.alralio.centralapi.installations.OfflineAlertSnapshot
import de.alralio.centralapi.push.PushProvider
import de.alralio.centralclient.CentralClientBundle
import de.alralio.centralclient.CentralClientRequestException
import de.alralio.centralclient.push.CentralPushDeliveryGateway
import de.alralio.identity.central.PersistentCentralRequestSigningIdentity
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.persistence.notifications.SqliteOfflineAlertSync
import de.alralio.persistence.notifications.SqlitePushOutboxRepository
import de.alralio.plugin.bukkit.update.PluginUpdateManager

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Cloud background runtimes with bounded startup fan-out and backoff. */
class CentralRuntime private constructor(
    val client: CentralClientBundle,
    private val installationId: String,
    private val configuration: AlraLioBukkitConfiguration,
    private val outboxWorker: PushOutboxWorker,
    private val outboxWakeup: PushOutboxWakeup,
    private val offlineAlertSync: SqliteOfflineAlertSync,
    private val rejectedPushTargets: RejectedPushTargetService,
    private val pluginUpdateManager: PluginUpdateManager,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val scope: CoroutineScope,
    private val awaitAlraLioDataBytes: suspend () -> Long,
) : AutoCloseable {
    /**
     * Random per instance, so a restarted plugin reports to the service as a new runtime with its
     * own start time.
     */
    private val runtimeId = UUID.randomUUID().toString()
    private val runtimeStartedAt = System.currentTimeMillis()

    /**
     * Serializes synchronizeOfflineAlerts so two syncs cannot read and acknowledge the same
     * pending revision at once.
     */
    private val syncMutex = Mutex()
    private val retryPolicy = PushOutboxRetryPolicy()
    private val offlineAlertsStarted = AtomicBoolean(false)
    /**
     * Starts true so the first sync after startup is forced; registration sets it again, and a
     * sync attempt clears it once it has a pending snapshot, before its requests.
     */
    private val forceOfflineAlertSync = AtomicBoolean(true)
    /**
     * True only while the last registration or heartbeat succeeded; read by the outbox worker
     * through the predicate passed in start.
     */
    private val ready = AtomicBoolean(false)
    private var centralJob: Job? = null
    private var outboxJob: Job? = null
    private var offlineAlertJob: Job? = null
    private var updateJob: Job? = null
    private var storageJob: Job? = null

    /**
     * Only jobs that have been launched, so it is empty before start.
     */
    val jobs: List<Job>
        get() = listOfNotNull(centralJob, outboxJob, offlineAlertJob, updateJob, storageJob)

    fun start() {
        // Only the central and outbox jobs are checked; a second call throws IllegalStateException
        // instead of launching duplicate loops.
        check(centralJob == null && outboxJob == null) { "Central runtime already started" }
        centralJob = scope.launch { runCentralLoop() }
        outboxJob = scope.launch { outboxWorker.run(outboxWakeup) { ready.get() } }
        offlineAlertJob = scope.launch { runOfflineAlertLoop() }
        updateJob = scope.launch { runUpdateLoop() }
        storageJob = scope.launch { runStorageReportLoop() }
    }

    /**
     * Stops every loop and, if the last central request had succeeded, drains the outbox one more
     * time on the caller's coroutine; returns false without sending anything when the runtime is
     * not ready.
     */
    suspend fun flushOutboxOnce(): Boolean {
        centralJob?.cancel()
        updateJob?.cancel()
        storageJob?.cancel()
        outboxJob?.cancel()
        offlineAlertJob?.cancel()
        centralJob?.join()
        updateJob?.join()
        outboxJob?.join()
        offlineAlertJob?.join()
        // ready is read after the joins, so it reflects the last heartbeat before cancellation.
        if (!ready.get()) return false
        outboxWorker.drainOnce(false)
        return true
    }

    /**
     * The central loop is cancelled and joined first, so no heartbeat can run or change the
     * offline-alert state while shutdown is confirmed.
     */
    suspend fun confirmCleanShutdown(eventId: String) {
        centralJob?.cancel()
        centralJob?.join()
        updateJob?.cancel()
        storageJob?.cancel()
        outboxJob?.cancel()
        offlineAlertJob?.cancel()
        // Waiting for the offline-alert job means no sync holding syncMutex is still in flight
        // when the stop is sent.
        outboxJob?.join()
        offlineAlertJob?.join()
        // The central service is told to stop offline alerts only if this runtime started them and
        // the local store accepts the stop for this event id.
        if (!offlineAlertsStarted.get()) return
        if (!offlineAlertSync.stopPushesAccepted(eventId)) return
        client.installations.stopOfflineAlerts(runtimeId)
    }

    fun stop() {
        // Cleared before cancelling so the outbox worker's readiness predicate turns false at
        // once; the jobs are not joined here.
        ready.set(false)
        centralJob?.cancel()
        updateJob?.cancel()
        storageJob?.cancel()
        outboxJob?.cancel()
        offlineAlertJob?.cancel()
    }

    override fun close() {
        stop()
        client.close()
    }

    /**
     * Registers, then sends heartbeats until cancelled, backing off exponentially with jitter
     * after failures.
     */
    private suspend fun runCentralLoop() {
        // Random start delay of 0 to 14,999 ms.
        delay(Random.nextLong(STARTUP_SPREAD_MILLIS))
        var registered = false
        var failureDelay = INITIAL_RETRY_DELAY_MILLIS
        while (currentCoroutineContext().isActive) {
            try {
                if (!registered) {
                    client.installations.register()
                    registered = true
                    ready.set(true)
                    outboxWakeup.signal()
                    // Forces a full offline-alert sync after every (re)registration.
                    forceOfflineAlertSync.set(true)
                    diagnostics.record(
                        DiagnosticEvent(
                            DiagnosticsLevel.INFO,
                            DiagnosticCategory.CLOUD,
                            "cloud_installation_registered",
                            fields = mapOf("installationId" to installationId),
                        ),
                    )
                }
                // Once offline alerts have been started, the heartbeat carries the runtime id.
                val response = if (offlineAlertsStarted.get()) {
                    client.installations.runtimeHeartbeat(runtimeId)
                } else {
                    client.installations.heartbeat()
                }
                clearRejectedPushTargets(response.invalidPushTargets)
                // Recovery path: after a failure cleared ready without dropping the registration,
                // the next successful heartbeat sets ready again and wakes the outbox.
                if (!ready.getAndSet(true)) {
                    outboxWakeup.signal()
                }
                failureDelay = INITIAL_RETRY_DELAY_MILLIS
                val interval = configuration.centralClient.heartbeatIntervalMillis
                // Jitter of plus or minus ten percent: with a 30,000 ms interval the range is
                // -3,000 to 3,000, so the wait lies between 27,000 and 33,000 ms.
                delay(interval + Random.nextLong(-interval / 10, interval / 10 + 1))
            } catch (exception: CancellationException) {
                // Rethrown so cancellation ends the loop instead of being counted as a request
                // failure.
                throw exception
            } catch (exception: Exception) {
                val requestFailure = exception as? CentralClientRequestException
                // A 401 or 404 status makes the next iteration register again; any other failure
                // keeps the registration and only retries the heartbeat.
                if (requestFailure?.statusCode == 401 || requestFailure?.statusCode == 404) {
                    registered = false
                }
                ready.set(false)
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.WARN,
                        DiagnosticCategory.CLOUD,
                        "cloud_request_failed",
                        fields = buildMap {
                            put("installationId", installationId)
                            put("errorType", exception::class.simpleName.orEmpty())
                            requestFailure?.let { put("statusCode", it.statusCode.toString()) }
                        },
                        throwable = exception,
                    ),
                )
                // Random delay between half and all of the current backoff; with 1,000 ms that is
                // 500 to 1,000 ms.
                val staggeredDelay = Random.nextLong(failureDelay / 2, failureDelay + 1)
                val retrySpread = Random.nextLong(1_000L)
                // A server-supplied Retry-After wins if it is longer; the cap before adding
                // retrySpread keeps the sum from overflowing Long.
                delay(
                    max(
                        staggeredDelay,
                        requestFailure?.retryAfterMillis ?: 0L,
                    ).coerceAtMost(Long.MAX_VALUE - retrySpread)
                        + retrySpread,
                )
                // Backoff runs 1,000, 2,000, 4,000 and so on up to 32,000 ms, then stays at 60,000
                // ms; a successful heartbeat resets it to 1,000.
                failureDelay = (failureDelay * 2).coerceAtMost(MAX_RETRY_DELAY_MILLIS)
            }
        }
    }

    /**
     * Clears the push targets the service reported as invalid; an empty list makes no call.
     */
    private suspend fun clearRejectedPushTargets(values: List<InvalidPushTarget>) {
        if (values.isEmpty()) return
        try {
            rejectedPushTargets.clear(
                values.map { RejectedPushTarget(it.recipientId, it.tokenSha256Base64Url) },
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.WARN,
                    DiagnosticCategory.CLOUD,
                    "rejected_push_targets_failed",
                    fields = emptyMap(),
                    throwable = exception,
                ),
            )
        }
    }

    /**
     * Reports the data size once a week while the runtime is ready.
     */
    private suspend fun runStorageReportLoop() {
        while (currentCoroutineContext().isActive) {
            // Polls readiness every second before the runtime is ready.
            if (!ready.get()) {
                delay(INITIAL_RETRY_DELAY_MILLIS)
                continue
            }
            // Waiting for the byte count may take long, so readiness is checked again afterwards;
            // if it was lost, the loop restarts without the weekly wait.
            val dataBytes = awaitAlraLioDataBytes()
            if (!ready.get()) continue
            try {
                client.installations.reportStorage(dataBytes)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.WARN,
                        DiagnosticCategory.CLOUD,
                        "storage_report_failed",
                        fields = emptyMap(),
                        throwable = exception,
                    ),
                )
            }
            // Also runs after a failed report, so the next attempt comes a week later (604,800,000
            // ms).
            delay(STORAGE_REPORT_INTERVAL_MILLIS)
        }
    }

    private suspend fun runUpdateLoop() {
        while (currentCoroutineContext().isActive) {
            try {
                // Update checks run only while ready and only when a release public key is
                // configured.
                if (ready.get() && configuration.pluginUpdates.releasePublicKeyBase64Url.isNotBlank()) {
                    pluginUpdateManager.check()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.WARN,
                        DiagnosticCategory.CLOUD,
                        "plugin_update_check_failed",
                        fields = emptyMap(),
                        throwable = exception,
                    ),
                )
            }
            // While not ready, retry after one second; otherwise wait the configured check
            // interval.
            delay(
                if (!ready.get()) INITIAL_RETRY_DELAY_MILLIS
                else configuration.pluginUpdates.checkIntervalMillis,
            )
        }
    }

    /**
     * Pushes the next pending offline-alert snapshot to the service, first announcing this runtime
     * if needed, and records the outcome in the local store.
     */
    private suspend fun synchronizeOfflineAlerts() {
        syncMutex.withLock {
            val now = System.currentTimeMillis()
            // A null result means nothing is due now, and the sync returns without any request.
            val pending = offlineAlertSync.pending(
                runtimeId,
                now,
                forceOfflineAlertSync.get(),
            ) ?: return@withLock
            // Cleared before any request, so a registration while the requests run forces the
            // next sync again.
            forceOfflineAlertSync.set(false)
            try {
                // The start call is made at most once per runtime; if it fails, the flag stays
                // false and the next attempt tries it again.
                if (!offlineAlertsStarted.get()) {
                    client.installations.startOfflineAlerts(
                        InstallationRuntimeRequest(
                            runtimeId,
                            runtimeStartedAt,
                        ),
                    )
                    offlineAlertsStarted.set(true)
                }
                client.installations.syncOfflineAlerts(
                    OfflineAlertSnapshot(
                        runtimeId = pending.snapshot.runtimeId,
                        revision = pending.snapshot.revision,
                        recipients = pending.snapshot.recipients.map { recipient ->
                            de.alralio.centralapi.installations.OfflineAlertRecipient(
                                recipientId = recipient.recipientId,
                                provider = PushProvider.valueOf(recipient.provider.name),
                                token = recipient.token,
                                apnsEnvironment = recipient.apnsEnvironment,
                                keyId = recipient.keyId,
                                publicKeyBase64Url = recipient.publicKeyBase64Url,
                            )
                        },
                    ),
                )
                // The revision is acknowledged only after the service accepted the snapshot.
                offlineAlertSync.acknowledge(pending.snapshot.revision, now)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The force flag was cleared before the requests, so the retry time stored below
                // decides when the revision is tried again.
                // The delay comes from the outbox retry policy, based on how many attempts this
                // revision has already had.
                val retryAfter = now + retryPolicy.retryDelayMillis(pending.attemptCount)
                offlineAlertSync.retry(pending.snapshot.revision, retryAfter)
                diagnostics.record(
                    DiagnosticEvent(
                        DiagnosticsLevel.WARN,
                        DiagnosticCategory.CLOUD,
                        "offline_alert_sync_retry_scheduled",
                        fields = mapOf("errorType" to exception::class.simpleName.orEmpty()),
                    ),
                )
            }
        }
    }

    /**
     * Tries a sync every 5,000 ms while ready; failures outside the per-sync handling are logged
     * at error level and the loop continues.
     */
    private suspend fun runOfflineAlertLoop() {
        while (currentCoroutineContext().isActive) {
            if (ready.get()) {
                try {
                    synchronizeOfflineAlerts()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    diagnostics.record(
                        DiagnosticEvent(
                            DiagnosticsLevel.ERROR,
                            DiagnosticCategory.CLOUD,
                            "offline_alert_sync_failed",
                            fields = mapOf("errorType" to exception::class.simpleName.orEmpty()),
                        ),
                    )
                }
            }
            delay(OFFLINE_ALERT_SYNC_INTERVAL_MILLIS)
        }
    }

    companion object {
        /**
         * Returns null when the central client is disabled in the configuration; otherwise wires
         * the client, the outbox worker and the runtime without starting anything.
         */
        fun create(
            configuration: AlraLioBukkitConfiguration,
            installationId: String,
            dataDirectory: Path,
            outboxRepository: SqlitePushOutboxRepository,
            offlineAlertSync: SqliteOfflineAlertSync,
            rejectedPushTargets: RejectedPushTargetService,
            playerPresence: PlayerPresenceInterface,
            platformName: String,
            pluginVersion: String,
            diagnostics: DiagnosticsLoggerInterface,
            pluginUpdateManager: PluginUpdateManager,
            scope: CoroutineScope,
            awaitAlraLioDataBytes: suspend () -> Long,
        ): CentralRuntime? {
            if (!configuration.centralClient.enabled) return null
            val clientConfiguration = configuration.centralClient
            val client = CentralClientBundle.create(
                configuration = clientConfiguration,
                installationId = installationId,
                pluginVersion = pluginVersion,
                platform = platformName.uppercase(),
                identity = PersistentCentralRequestSigningIdentity(
                    storageDirectory = dataDirectory.resolve("cloud"),
                ),
            )
            // The worker delivers outbox entries through the central client's push API and is
            // woken by the repository's own wakeup signal.
            val worker = PushOutboxWorker(
                outboxRepository = outboxRepository,
                deliveryGateway = CentralPushDeliveryGateway(client.push),
                playerPresence = playerPresence,
                diagnostics = diagnostics,
            )
            return CentralRuntime(
                client = client,
                installationId = installationId,
                configuration = configuration,
                outboxWorker = worker,
                outboxWakeup = outboxRepository.wakeup,
                offlineAlertSync = offlineAlertSync,
                rejectedPushTargets = rejectedPushTargets,
                pluginUpdateManager = pluginUpdateManager,
                diagnostics = diagnostics,
                scope = scope,
                awaitAlraLioDataBytes = awaitAlraLioDataBytes,
            )
        }

        private const val STORAGE_REPORT_INTERVAL_MILLIS = 7L * 24L * 60L * 60L * 1_000L
        private const val STARTUP_SPREAD_MILLIS = 15_000L
        private const val INITIAL_RETRY_DELAY_MILLIS = 1_000L
        private const val MAX_RETRY_DELAY_MILLIS = 60_000L
        private const val OFFLINE_ALERT_SYNC_INTERVAL_MILLIS = 5_000L
    }
}
