/*
 * Decides whether an authenticated device may act. It loads the paired device, rejects it with a
 * specific SecurityRejectedException code, and optionally checks a permission against the user's
 * effective role. Lookup failures are logged and rethrown unchanged, so callers can tell them
 * apart from rejections. The effective role comes from the role repository when one is configured
 * and knows the user. Otherwise it comes from the role stored on the device.
 */
package de.alralio.application.security.authorization

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authentication.AuthenticatedDevice
import de.alralio.application.security.bans.PlayerBanCheck
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.UserRoleRepositoryInterface
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.util.concurrent.CancellationException

/**
 * With the defaults, no role repository means only the device's stored role counts, and the ban
 * check bans no one.
 */
class DeviceAuthorizationService(
    private val deviceRepository: DeviceRepositoryInterface,
    private val userRoleRepository: UserRoleRepositoryInterface? = null,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val bans: PlayerBanCheck = PlayerBanCheck { false },
) {
    suspend fun requireApprovedDevice(authenticatedDevice: AuthenticatedDevice): PairedDevice {
        val fields = mapOf("deviceId" to authenticatedDevice.deviceId)
        // A thrown lookup error is recorded and rethrown. A null result, meaning no such device,
        // is not logged and becomes UNKNOWN_DEVICE.
        val device = try {
            deviceRepository.findById(authenticatedDevice.deviceId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "device_authorization_lookup_failed",
                    fields = fields,
                    throwable = cause,
                )
            )
            throw cause
        } ?: throw SecurityRejectedException(SecurityErrorCode.UNKNOWN_DEVICE)
        // The order of the checks fixes the reported code. A banned user whose device is also
        // revoked gets PLAYER_BANNED, and a revoked device that was never approved gets
        // DEVICE_REVOKED.
        if (bans.isBanned(device.userId)) throw SecurityRejectedException(SecurityErrorCode.PLAYER_BANNED)
        if (device.revokedAt != null) throw SecurityRejectedException(SecurityErrorCode.DEVICE_REVOKED)
        if (device.approvedAt == null) throw SecurityRejectedException(SecurityErrorCode.DEVICE_PENDING_APPROVAL)
        return device
    }

    suspend fun requirePermission(
        authenticatedDevice: AuthenticatedDevice,
        permission: AlraLioPermission,
    ): PairedDevice {
        val device = requireApprovedDevice(authenticatedDevice)
        // A null from the repository falls back to the stored role. For example, a device stored
        // as USER whose user the repository maps to ADMIN is checked as ADMIN.
        val role = userRoleRepository?.roleFor(device.userId) ?: device.role
        if (!role.allows(permission)) {
            // The adminAction flag is "true" only when the denied permission is PLUGIN_ADMIN.
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                    name = "permission_denied",
                    fields = mapOf(
                        "deviceId" to device.id,
                        "userId" to device.userId.toString(),
                        "permission" to permission.name,
                        "adminAction" to (permission == AlraLioPermission.PLUGIN_ADMIN).toString(),
                        "role" to role.name,
                    ),
                )
            )
            throw SecurityRejectedException(SecurityErrorCode.FORBIDDEN)
        }
        // The returned device carries the role that was actually checked, which may differ from
        // the stored one.
        return device.copy(role = role)
    }
}
