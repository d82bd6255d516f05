/*
 * Tracks the plugin's self-update lifecycle. It asks Central for a newer signed release, downloads
 * it in the background and triggers a restart once the release is staged. check, download and
 * restart share one mutex and one volatile status snapshot, `current`, which every step replaces
 * with a copy instead of mutating. availableRelease carries the verified candidate from check to
 * download and restart, so download only works after a successful check, and restart only after a
 * download has set restartRequired. history ignores this state; it only verifies and maps pages of
 * past releases.
 */
package de.alralio.plugin.bukkit.update

import de.alralio.application.updates.PluginReleaseHistoryEntry
import de.alralio.application.updates.PluginReleaseHistoryPage
import de.alralio.application.updates.PluginUpdateDownloadState
import de.alralio.application.updates.PluginUpdateErrorCode
import de.alralio.application.updates.PluginUpdateProviderInterface
import de.alralio.application.updates.PluginUpdateStatus
import de.alralio.centralapi.releases.PluginRelease
import de.alralio.centralapi.releases.PluginReleaseHistoryRequest
import de.alralio.centralapi.releases.PluginReleaseVersion
import de.alralio.centralapi.releases.SignedPluginRelease
import de.alralio.centralclient.releases.CentralPluginReleaseGateway
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * clientProvider is called again on every operation, and a null result is reported as
 * CENTRAL_UNAVAILABLE rather than thrown, except in history.
 */
class PluginUpdateManager internal constructor(
    private val build: PluginBuildInfo,
    private val clientProvider: () -> CentralPluginReleaseGateway?,
    private val dataDirectory: Path,
    private val updateDirectory: Path,
    private val configuration: PluginUpdateConfiguration,
    private val scope: CoroutineScope,
    private val restartAvailability: () -> Boolean,
    private val restartAction: suspend () -> Unit,
    private val onUpdateAvailable: suspend (PluginRelease) -> Unit,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val releaseStager: PluginReleaseStager = PluginReleaseStager(updateDirectory),
) : PluginUpdateProviderInterface {
  /**
   * Serializes check, download and restart so they never interleave; status and history skip it,
   * and the launched download job writes current outside it.
   */
  private val operationMutex = Mutex()
  /**
   * Volatile because the background download writes progress here while callers on other threads
   * read it; restartAvailable is sampled once here and refreshed by statusWithRestartAvailability.
   */
  @Volatile private var current = PluginUpdateStatus(
      installedVersion = build.version,
      installedCommitHash = build.commitHash,
      restartAvailable = restartAvailability(),
  )
  /**
   * Set only by a check whose candidate is newer and passed the signature and protocol checks;
   * cleared when Central offers nothing newer.
   */
  private var availableRelease: SignedPluginRelease? = null
  @Volatile private var downloadJob: Job? = null
  /**
   * Stores the last version passed to onUpdateAvailable, so each version is announced once even
   * after the plugin reloads.
   */
  private val notifiedVersionFile = dataDirectory.resolve("notified-plugin-update-version")
  /**
   * The same literal 2 is reported as currentProtocolVersion in recordRejection's event values.
   */
  private val releaseVerifier = PluginReleaseVerifier(
      configuration.releasePublicKeyBase64Url,
      2,
  )

  /**
   * Takes no lock and leaves current untouched; only restartAvailable is re-evaluated on the
   * returned copy.
   */
  override suspend fun status(): PluginUpdateStatus = statusWithRestartAvailability()

  override suspend fun check(): PluginUpdateStatus = operationMutex.withLock { checkUnlocked() }

  override suspend fun download(): PluginUpdateStatus = operationMutex.withLock {
    // A running download returns its live progress instead of launching a second job.
    if (downloadJob?.isActive == true) return@withLock statusWithRestartAvailability()
    current = statusWithRestartAvailability()
    // A release is already staged, so nothing is downloaded until a restart.
    if (current.restartRequired) return@withLock current
    // Calling download before any successful check ends here with NO_UPDATE_AVAILABLE stored in
    // current.
    val candidate = availableRelease ?: return@withLock fail(PluginUpdateErrorCode.NO_UPDATE_AVAILABLE)
    val started = current.copy(
        downloadState = PluginUpdateDownloadState.DOWNLOADING,
        downloadedBytes = 0L,
        totalBytes = candidate.release.artifactSizeBytes,
        errorCode = null,
    )
    current = started
    // The job outlives the mutex, so download returns at once with DOWNLOADING at 0 of
    // artifactSizeBytes.
    downloadJob = scope.launch { downloadCandidate(candidate) }
    started
  }

  private suspend fun downloadCandidate(candidate: SignedPluginRelease) {
    try {
      val client = clientProvider() ?: run {
        fail(PluginUpdateErrorCode.CENTRAL_UNAVAILABLE)
        return
      }
      // A null total falls back to the advertised size: a callback of (1024, null) with
      // artifactSizeBytes 4096 reports 1024 of 4096.
      releaseStager.stage(candidate, client) { downloaded, total ->
        current = current.copy(
            downloadState = PluginUpdateDownloadState.DOWNLOADING,
            downloadedBytes = downloaded,
            totalBytes = total ?: candidate.release.artifactSizeBytes,
        )
      }
      // Reports the full advertised size regardless of the last progress callback; restartRequired
      // then makes later check and download calls return early.
      current = current.copy(
          downloadState = PluginUpdateDownloadState.READY_TO_RESTART,
          downloadedBytes = candidate.release.artifactSizeBytes,
          restartRequired = true,
          errorCode = null,
      )
    } catch (exception: CancellationException) {
      // Rethrown so that cancelling the scope is not recorded as DOWNLOAD_FAILED.
      throw exception
    } catch (exception: Exception) {
      val code = if (exception is BetaReleaseUnavailableException) {
        PluginUpdateErrorCode.BETA_UNAVAILABLE
      } else {
        PluginUpdateErrorCode.DOWNLOAD_FAILED
      }
      recordFailure("plugin_update_download_failed", code, exception)
      // fail keeps READY_TO_RESTART if restartRequired was already true.
      current = fail(code)
    }
  }

  override suspend fun restart(): PluginUpdateStatus = operationMutex.withLock {
    // The error code is set only on the returned copy; current keeps its state.
    if (downloadJob?.isActive == true) return@withLock statusWithRestartAvailability().copy(
        errorCode = PluginUpdateErrorCode.NO_UPDATE_READY,
    )
    current = statusWithRestartAvailability()
    if (!current.restartRequired) {
      return@withLock current.copy(errorCode = PluginUpdateErrorCode.NO_UPDATE_READY)
    }
    if (!current.restartAvailable) {
      return@withLock current.copy(errorCode = PluginUpdateErrorCode.RESTART_NOT_CONFIGURED)
    }
    val stagedVersion = availableRelease?.release?.version
    // A staged beta release must still be published at Central before restarting.
    if (stagedVersion != null && PluginReleaseVersion.isBeta(stagedVersion)) {
      val gateway = clientProvider()
          ?: return@withLock current.copy(errorCode = PluginUpdateErrorCode.CENTRAL_UNAVAILABLE)
      // A failed lookup returns CENTRAL_UNAVAILABLE instead of propagating; only cancellation
      // escapes.
      val published = try {
        gateway.isPluginReleaseAvailable(stagedVersion)
      } catch (exception: CancellationException) {
        throw exception
      } catch (exception: Exception) {
        return@withLock current.copy(errorCode = PluginUpdateErrorCode.CENTRAL_UNAVAILABLE)
      }
      if (!published) {
        return@withLock current.copy(errorCode = PluginUpdateErrorCode.BETA_UNAVAILABLE)
      }
    }
    // Runs while the mutex is held, so concurrent check, download or restart calls wait until it
    // returns.
    restartAction()
    current
  }

  override suspend fun history(cursor: String?): PluginReleaseHistoryPage {
    // history reports problems as IllegalArgumentException carrying the error name as its message,
    // not as a status code.
    require(configuration.releasePublicKeyBase64Url.isNotBlank()) {
      "RELEASE_SIGNATURE_KEY_NOT_CONFIGURED"
    }
    val client = clientProvider() ?: throw IllegalArgumentException("CENTRAL_UNAVAILABLE")
    val page = client.pluginReleaseHistory(PluginReleaseHistoryRequest(cursor))
    // A single entry that fails verification rejects the whole page.
    require(page.releases.all { releaseVerifier.signatureIsValid(it) }) {
      "Central returned an unsigned or invalid release history entry."
    }
    return PluginReleaseHistoryPage(
        releases = page.releases.map { signed ->
          PluginReleaseHistoryEntry(
              version = signed.release.version,
              commitHash = signed.release.commitHash,
              releaseNotesMarkdown = signed.release.releaseNotesMarkdown,
              releasedAtEpochMillis = signed.release.releasedAtEpochMillis,
          )
        },
        nextCursor = page.nextCursor,
    )
  }

  private suspend fun checkUnlocked(): PluginUpdateStatus {
    // Same early-return order as download: an active job, then a staged release.
    if (downloadJob?.isActive == true) return statusWithRestartAvailability()
    current = statusWithRestartAvailability()
    if (current.restartRequired) return current
    // Without a key no candidate could be verified, so Central is not contacted.
    if (configuration.releasePublicKeyBase64Url.isBlank()) {
      return fail(PluginUpdateErrorCode.RELEASE_SIGNATURE_KEY_NOT_CONFIGURED)
    }
    val client = clientProvider() ?: return fail(PluginUpdateErrorCode.CENTRAL_UNAVAILABLE)
    val candidate = try {
      client.pluginRelease()
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      recordFailure(
          name = "plugin_update_check_failed",
          code = PluginUpdateErrorCode.UPDATE_CHECK_FAILED,
          exception = exception,
      )
      return fail(PluginUpdateErrorCode.UPDATE_CHECK_FAILED)
    }
    try {
      val now = System.currentTimeMillis()
      // Equal or older releases clear the offer: with build 1.4.0 and Central returning 1.4.0,
      // compare yields 0 and the state becomes IDLE.
      if (candidate == null ||
          SemanticVersionComparator.compare(candidate.release.version, build.version) <= 0
      ) {
        availableRelease = null
        current = current.copy(
            availableVersion = null,
            availableCommitHash = null,
            availableReleasedAtEpochMillis = null,
            releaseNotesMarkdown = null,
            downloadState = PluginUpdateDownloadState.IDLE,
            lastCheckedAtEpochMillis = now,
            errorCode = null,
        )
        return current
      }
      // Only newer candidates are verified; a rejected one is logged and not stored in
      // availableRelease.
      if (!releaseVerifier.signatureIsValid(candidate)) {
        recordRejection(candidate, PluginUpdateErrorCode.INVALID_RELEASE_SIGNATURE)
        return fail(PluginUpdateErrorCode.INVALID_RELEASE_SIGNATURE)
      }
      if (!releaseVerifier.permitsProtocolUpgrade(candidate)) {
        recordRejection(candidate, PluginUpdateErrorCode.INCOMPATIBLE_PROTOCOL_VERSION)
        return fail(PluginUpdateErrorCode.INCOMPATIBLE_PROTOCOL_VERSION)
      }

      availableRelease = candidate
      current = current.copy(
          availableVersion = candidate.release.version,
          availableCommitHash = candidate.release.commitHash,
          availableReleasedAtEpochMillis = candidate.release.releasedAtEpochMillis,
          releaseNotesMarkdown = candidate.release.releaseNotesMarkdown,
          downloadState = PluginUpdateDownloadState.AVAILABLE,
          totalBytes = candidate.release.artifactSizeBytes,
          lastCheckedAtEpochMillis = now,
          errorCode = null,
      )
      // Exceptions from the callback or from the marker-file write land in the catch below.
      announceOnce(candidate.release)
    } catch (exception: CancellationException) {
      throw exception
    } catch (exception: Exception) {
      recordFailure(
          name = "plugin_update_check_failed",
          code = PluginUpdateErrorCode.UPDATE_CHECK_FAILED,
          exception = exception,
      )
      return fail(PluginUpdateErrorCode.UPDATE_CHECK_FAILED)
    }
    return current
  }

  private suspend fun announceOnce(release: PluginRelease) {
    // A missing or unreadable marker file reads as null, so the first check announces.
    val previous = runCatching {
      Files.readString(notifiedVersionFile).trim()
    }.getOrNull()
    if (previous == release.version) return
    // The marker is written only after the callback returns, so a throwing callback leaves the
    // version to be announced again on the next check.
    onUpdateAvailable(release)
    Files.createDirectories(dataDirectory)
    Files.writeString(notifiedVersionFile, release.version)
  }

  /**
   * Stores the failure in current and returns it; lastCheckedAtEpochMillis is stamped even when a
   * download fails.
   */
  private fun fail(code: PluginUpdateErrorCode): PluginUpdateStatus {
    current = current.copy(
        downloadState = if (current.restartRequired) {
          PluginUpdateDownloadState.READY_TO_RESTART
        } else {
          PluginUpdateDownloadState.FAILED
        },
        lastCheckedAtEpochMillis = System.currentTimeMillis(),
        errorCode = code,
    )
    return current
  }

  private fun recordRejection(
      candidate: SignedPluginRelease,
      code: PluginUpdateErrorCode,
  ) {
    // Sorting keeps the logged list stable, e.g. {3, 1, 2} becomes "1,2,3".
    diagnostics.record(
        DiagnosticEvent(
            level = DiagnosticsLevel.WARN,
            category = DiagnosticCategory.CLOUD,
            name = "plugin_update_rejected",
            fields = mapOf(
                "errorCode" to code.name,
                "releaseVersion" to candidate.release.version,
                "currentProtocolVersion" to "2",
                "supportedProtocolVersions" to candidate
                    .release
                    .supportedProtocolVersions
                    .sorted()
                    .joinToString(","),
            ),
        ),
    )
  }

  private fun recordFailure(
      name: String,
      code: PluginUpdateErrorCode,
      exception: Exception,
  ) {
    diagnostics.record(
        DiagnosticEvent(
            level = DiagnosticsLevel.WARN,
            category = DiagnosticCategory.CLOUD,
            name = name,
            fields = mapOf(
                "errorCode" to code.name,
                "errorType" to (exception::class.simpleName ?: ""),
            ),
            throwable = exception,
        ),
    )
  }

  /**
   * Returns a copy only; callers decide whether to store it in current.
   */
  private fun statusWithRestartAvailability(): PluginUpdateStatus =
      current.copy(restartAvailable = restartAvailability())
}
