/*
 * Revokes a stored device after validating the reason, then notifies listeners and records a
 * diagnostic outcome. The reason is trimmed before it is checked and stored. Repository failures
 * are logged as persistence errors and rethrown. Both a successful revocation and a no-op produce
 * a security event.
 */
package de.alralio.application.security.devices

import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.time.Clock
import java.util.concurrent.CancellationException

class DeviceRevocationService(
    private val deviceRepository: DeviceRepositoryInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val listeners: List<DeviceRevocationListener> = emptyList(),
) {
    suspend fun revoke(deviceId: String, reason: String): Boolean {
        val normalizedReason = reason.trim()
        // Trimming comes first, so a whitespace-only reason fails here, and the 256-character
        // limit applies to the trimmed text.
        require(normalizedReason.isNotEmpty()) { "A device revocation requires a reason." }
        require(normalizedReason.length <= MAX_REASON_LENGTH) { "A device revocation reason is too long." }
        // CancellationException is caught ahead of Exception so that coroutine cancellation is
        // rethrown without being logged as a failure.
        val revoked = try {
            deviceRepository.revoke(deviceId, clock.instant(), normalizedReason)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "device_revocation_failed",
                    fields = mapOf("deviceId" to deviceId),
                    throwable = exception,
                ),
            )
            // Rethrowing skips listeners and the outcome event, so a failed call leaves only the
            // error record.
            throw exception
        }
        // Listeners are only notified when the device still exists after revocation.
        if (revoked) deviceRepository.findById(deviceId)?.let { revokedDevice ->
            listeners.forEach { listener -> listener.revoked(revokedDevice) }
        }
        // A false repository result is recorded as a WARN no-op, not as an error.
        diagnostics.record(
            DiagnosticEvent(
                level = if (revoked) DiagnosticsLevel.INFO else DiagnosticsLevel.WARN,
                category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                name = if (revoked) "device_revoked" else "device_revocation_noop",
                fields = mapOf("deviceId" to deviceId),
            ),
        )
        return revoked
    }

    private companion object {
        const val MAX_REASON_LENGTH = 256
    }
}
