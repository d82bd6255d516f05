/*
 * Changes a user's role and keeps the role stored on that user's devices in step, starting from
 * either a device id or a user id, and lets a user claim the first admin role. The device-id path
 * looks up the device's owner and hands off to the user-id path. A successful change runs in a
 * fixed order: write the role repository, rewrite the device roles, record a diagnostic event,
 * then publish the change. Repository failures are recorded as PERSISTENCE errors and rethrown,
 * while coroutine cancellation passes through without being recorded.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.util.concurrent.CancellationException

/**
 * When userRoleRepository is null, both setRole overloads and claimFirstAdmin return false. When
 * roleChangePublisher is null, publishing is skipped.
 */
class DeviceRoleService(
    private val deviceRepository: DeviceRepositoryInterface,
    private val userRoleRepository: UserRoleRepositoryInterface? = null,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val roleChangePublisher: UserRoleChangePublisherInterface? = null,
) {

    /**
     * An unknown or revoked device returns false without recording an event or touching any role.
     */
    suspend fun setRole(deviceId: String, role: AlraLioRole): Boolean {
        val device = try {
            deviceRepository.findById(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "device_role_lookup_failed",
                    fields = mapOf("deviceId" to deviceId),
                    throwable = error,
                ),
            )
            throw error
        }
        // A non-null revokedAt marks the device as revoked, so its owner's role is not changed
        // through it.
        if (device == null || device.revokedAt != null) return false
        return setRole(device.userId, role)
    }

    /**
     * Device roles are set to ADMIN only when the repository reports that the claim succeeded;
     * only then is the claim recorded at INFO and published.
     */
    suspend fun claimFirstAdmin(userId: UserId): Boolean {
        val repo = userRoleRepository ?: return false
        return try {
            // The device update sits inside the try, so if it throws, the error is recorded as
            // first_admin_claim_failed and rethrown even though the repository claim has already
            // run.
            repo.claimFirstAdmin(userId).also { claimed ->
                if (claimed) {
                    deviceRepository.updateRolesForUser(userId, AlraLioRole.ADMIN)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "first_admin_claim_failed",
                    fields = mapOf("userId" to userId.value),
                    throwable = error,
                ),
            )
            throw error
        }.also { claimed ->
            if (claimed) {
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.INFO,
                        category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                        name = "first_admin_claimed",
                        fields = mapOf("userId" to userId.value),
                    ),
                )
                publishRoleChange(userId, AlraLioRole.ADMIN)
            }
        }
    }

    /**
     * Device roles are rewritten whichever Boolean repo.setRole returns, but only a true result is
     * published.
     */
    suspend fun setRole(userId: UserId, role: AlraLioRole): Boolean {
        val changed = try {
            // Without a role repository nothing changes; this is still logged as a no-op below.
            val repo = userRoleRepository
            if (repo == null) {
                false
            } else {
                repo.setRole(userId, role).also {
                    deviceRepository.updateRolesForUser(userId, role)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = DiagnosticCategory.PERSISTENCE,
                    name = "device_role_change_failed",
                    fields = mapOf("userId" to userId.value, "role" to role.name),
                    throwable = error,
                ),
            )
            throw error
        }
        // With no repository, changed is false, so this records a WARN device_role_change_noop
        // event and nothing is published.
        diagnostics.record(
            DiagnosticEvent(
                level = if (changed) DiagnosticsLevel.INFO else DiagnosticsLevel.WARN,
                category = DiagnosticCategory.SECURITY_AUTHENTICATION,
                name = if (changed) "device_role_changed" else "device_role_change_noop",
                fields = mapOf("userId" to userId.value, "role" to role.name),
            ),
        )
        if (changed) publishRoleChange(userId, role)
        return changed
    }

    /**
     * Publishing is best-effort: a failure is recorded as a WARN and swallowed, so callers still
     * get true after a stored change.
     */
    private suspend fun publishRoleChange(userId: UserId, role: AlraLioRole) {
        val publisher = roleChangePublisher ?: return
        try {
            publisher.publishRoleChanged(userId.value, role)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.WARN,
                    category = DiagnosticCategory.TRANSPORT_CONNECTION,
                    name = "device_role_change_publish_failed",
                    fields = mapOf("userId" to userId.value, "role" to role.name),
                    throwable = error,
                ),
            )
        }
    }
}
