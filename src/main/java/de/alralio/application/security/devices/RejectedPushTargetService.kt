/*
 * Clears push targets that a provider rejected, but only for devices whose stored token still
 * matches the rejected fingerprint. Each rejection is looked up, compared and cleared in turn. The
 * returned count and the diagnostic events cover only clears that the repository confirmed.
 */
package de.alralio.application.security.devices

import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger

class RejectedPushTargetService(
    private val deviceRepository: DeviceRepositoryInterface,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
) {
    suspend fun clear(rejections: List<RejectedPushTarget>): Int {
        var cleared = 0
        for (rejection in rejections) {
            val token = deviceRepository.findById(rejection.deviceId)?.pushTarget?.token ?: continue
            // Skips a rejection whose fingerprint no longer matches, so a token registered after
            // the rejection is left alone.
            if (PushTokenFingerprint.of(token) != rejection.tokenSha256Base64Url) continue
            // A false result is neither counted nor logged.
            if (deviceRepository.clearPushTarget(rejection.deviceId, token)) {
                cleared += 1
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.INFO,
                        category = DiagnosticCategory.CLOUD,
                        name = "push_target_rejected_by_provider",
                        fields = mapOf("deviceId" to rejection.deviceId),
                    ),
                )
            }
        }
        return cleared
    }
}
