/*
 * Stores or clears the push target of an authenticated device and logs each change as a diagnostic
 * event. Both public methods run in the same order: check that the device exists and is not
 * revoked, write through updatePushTarget, turn a false result into a SecurityRejectedException,
 * then record. The check and the write are separate repository calls, so a device can change state
 * between them. The clock stamps each registration, and diagnostics defaults to a logger that does
 * nothing.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authentication.AuthenticatedDevice
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.time.Clock

class PushTargetRegistrationService(
    private val deviceRepository: DeviceRepositoryInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
) {
    /**
     * Replaces any stored target with a new one stamped with the current instant. The log gets
     * only the provider and environment, never the token.
     */
    suspend fun register(
        authenticatedDevice: AuthenticatedDevice,
        provider: PushProvider,
        token: String,
        apnsEnvironment: PushTargetEnvironment?,
    ) {
        // This check runs before the target is built or written, so an unknown or revoked device
        // is rejected without a repository write.
        requireActive(authenticatedDevice)
        val target = PushTargetRegistration(
            provider = provider,
            token = token,
            apnsEnvironment = apnsEnvironment,
            registeredAt = clock.instant(),
        )
        requireUpdated(
            deviceId = authenticatedDevice.deviceId,
            updated = deviceRepository.updatePushTarget(authenticatedDevice.deviceId, target),
        )
        record(authenticatedDevice.deviceId, enabled = true, target = target)
    }

    suspend fun disable(authenticatedDevice: AuthenticatedDevice) {
        // Clearing means writing a null target. The log entry then has enabled=false and no
        // provider or environment keys.
        requireActive(authenticatedDevice)
        requireUpdated(
            deviceId = authenticatedDevice.deviceId,
            updated = deviceRepository.updatePushTarget(authenticatedDevice.deviceId, null),
        )
        record(authenticatedDevice.deviceId, enabled = false, target = null)
    }

    private suspend fun requireActive(authenticatedDevice: AuthenticatedDevice) {
        val device = deviceRepository.findById(authenticatedDevice.deviceId)
            ?: throw SecurityRejectedException(SecurityErrorCode.UNKNOWN_DEVICE)
        if (device.revokedAt != null) throw SecurityRejectedException(SecurityErrorCode.DEVICE_REVOKED)
    }

    // A failed update is reported as revoked if the device was revoked meanwhile, otherwise as unknown.
    private suspend fun requireUpdated(deviceId: String, updated: Boolean) {
        if (updated) return
        // The device is read again here because the result of the earlier lookup may be out of
        // date by the time the write fails.
        val device = deviceRepository.findById(deviceId)
        if (device?.revokedAt != null) throw SecurityRejectedException(SecurityErrorCode.DEVICE_REVOKED)
        throw SecurityRejectedException(SecurityErrorCode.UNKNOWN_DEVICE)
    }

    private fun record(deviceId: String, enabled: Boolean, target: PushTargetRegistration?) {
        diagnostics.record(DiagnosticEvent(
            level = DiagnosticsLevel.INFO,
            category = DiagnosticCategory.SECURITY_AUTHENTICATION,
            name = "push_target_updated",
            fields = buildMap {
                put("deviceId", deviceId)
                put("enabled", enabled.toString())
                // With a null target only the deviceId and enabled keys are set, for example in a
                // disable event.
                target?.let { put("provider", it.provider.name) }
                // The environment key is added only when the target has one, so a registration
                // with a null apnsEnvironment leaves it out.
                target?.apnsEnvironment?.let { put("environment", it.name) }
            },
        ))
    }
}
