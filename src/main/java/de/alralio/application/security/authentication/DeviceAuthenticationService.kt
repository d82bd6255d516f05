/*
 * Authenticates paired devices with a two-step challenge and response. begin vets the device, then
 * stores a single-use attempt under a fresh id in the shared attempts map. The attempt holds a
 * random challenge and an expiry. complete removes that attempt, rechecks the connection and the
 * expiry, vets the device again, and verifies the device's signature over the encoded transcript.
 * Both steps run the same checks through loadActiveDevice, so a ban, revocation or lost approval
 * in between still rejects the device. Old attempts are swept on each begin or by a direct call to
 * sweepExpiredAttempts.
 */
package de.alralio.application.security.authentication

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.bans.PlayerBanCheck
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.UserRoleRepositoryInterface
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class DeviceAuthenticationService(
    private val deviceRepository: DeviceRepositoryInterface,
    private val userRoleRepository: UserRoleRepositoryInterface? = null,
    private val signatureVerifier: DeviceSignatureVerifierInterface = P256DeviceSignatureVerifier(),
    private val clock: Clock = Clock.systemUTC(),
    private val secureRandom: SecureRandom = SecureRandom(),
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    // By default no user is treated as banned.
    private val bans: PlayerBanCheck = PlayerBanCheck { false },
) {

    // Shared by begin, complete and the sweep and keyed by attempt id; a concurrent map lets them
    // change it without extra locking.
    private val attempts = ConcurrentHashMap<String, AuthenticationAttempt>()

    suspend fun begin(connectionId: String, deviceId: String): AuthenticationChallenge {
        val device = loadActiveDevice(deviceId)
        val now = clock.instant()
        // Sweeping here keeps the map bounded: attempts that are never completed are dropped once
        // a later begin runs past their expiry.
        sweepExpiredAttempts(now)
        // The expiry is two minutes after now, so an attempt begun at 10:00:00 is rejected by
        // complete from 10:02:00 on.
        val attempt = AuthenticationAttempt(
            id = UUID.randomUUID().toString(),
            connectionId = connectionId,
            device = device,
            challenge = generateChallenge(),
            expiresAt = now.plus(CHALLENGE_LIFETIME),
        )
        attempts[attempt.id] = attempt
        return AuthenticationChallenge(
            attemptId = attempt.id,
            challenge = attempt.challenge,
            expiresAt = attempt.expiresAt,
        )
    }

    suspend fun complete(
        connectionId: String,
        attemptId: String,
        signature: String,
    ): AuthenticatedDevice {
        // An attempt is single-use: it is removed before any further checks.
        val attempt = attempts.remove(attemptId)
            ?: throw SecurityRejectedException(SecurityErrorCode.AUTHENTICATION_ATTEMPT_NOT_FOUND)
        // Expiry is exclusive, so completing at exactly expiresAt fails because isAfter is false.
        // A wrong connection gets the same EXPIRED code as a timeout.
        if (attempt.connectionId != connectionId || !attempt.expiresAt.isAfter(clock.instant())) {
            throw SecurityRejectedException(SecurityErrorCode.AUTHENTICATION_ATTEMPT_EXPIRED)
        }
        // The device is reloaded rather than taken from the attempt, so a ban, revocation or key
        // change since begin applies.
        val device = loadActiveDevice(attempt.device.id)
        val valid = try {
            // The signed message binds the attempt id, device id and challenge, so a signature
            // cannot be reused for another attempt or device.
            signatureVerifier.verify(
                publicKey = device.publicKey,
                signature = signature,
                message = AuthenticationTranscript.encode(attempt.id, device.id, attempt.challenge),
            )
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch so that a cancelled coroutine is
            // not logged as a verifier error.
            throw throwable
        } catch (throwable: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.ERROR,
                    DiagnosticCategory.SECURITY_AUTHENTICATION,
                    "device_signature_verification_failed",
                    fields = mapOf("deviceId" to device.id),
                    throwable = throwable,
                ),
            )
            // Verifier exceptions are logged and then propagated unchanged; they are not turned
            // into INVALID_DEVICE_SIGNATURE.
            throw throwable
        }
        if (!valid) throw SecurityRejectedException(SecurityErrorCode.INVALID_DEVICE_SIGNATURE)
        // The user role repository, when wired in, takes precedence over the device's stored role.
        val role = userRoleRepository?.roleFor(device.userId) ?: device.role
        // The connection is recorded only after the signature check and the role lookup have
        // succeeded.
        deviceRepository.markConnected(device.id, clock.instant())
        return AuthenticatedDevice(device.id, device.userId, role)
    }

    /** Drops every attempt whose expiry is not after [now]. */
    fun sweepExpiredAttempts(now: Instant = clock.instant()) {
        // This uses the same boundary as complete: an attempt that expires exactly at now is
        // removed.
        attempts.entries.removeIf { !it.value.expiresAt.isAfter(now) }
    }

    // Checks run in a fixed order: unknown device, ban, revocation, pending approval. The first
    // failure wins, so a device that is both banned and revoked reports PLAYER_BANNED.
    private suspend fun loadActiveDevice(deviceId: String): PairedDevice {
        // Repository errors are logged under persistence and rethrown, and a null result becomes
        // UNKNOWN_DEVICE.
        val device = try {
            deviceRepository.findById(deviceId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.ERROR,
                    DiagnosticCategory.PERSISTENCE,
                    "device_lookup_failed",
                    fields = mapOf("deviceId" to deviceId),
                    throwable = throwable,
                ),
            )
            throw throwable
        } ?: throw SecurityRejectedException(SecurityErrorCode.UNKNOWN_DEVICE)
        if (bans.isBanned(device.userId)) {
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.WARN,
                    DiagnosticCategory.SECURITY_AUTHENTICATION,
                    "device_authentication_rejected_player_banned",
                    fields = mapOf("deviceId" to deviceId, "userId" to device.userId.value),
                ),
            )
            throw SecurityRejectedException(SecurityErrorCode.PLAYER_BANNED)
        }
        if (device.revokedAt != null) {
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.WARN,
                    DiagnosticCategory.SECURITY_AUTHENTICATION,
                    "device_authentication_rejected_revoked",
                    fields = mapOf("deviceId" to deviceId),
                ),
            )
            throw SecurityRejectedException(SecurityErrorCode.DEVICE_REVOKED)
        }
        if (device.approvedAt == null) {
            diagnostics.record(
                DiagnosticEvent(
                    DiagnosticsLevel.WARN,
                    DiagnosticCategory.SECURITY_AUTHENTICATION,
                    "device_authentication_rejected_pending_approval",
                    fields = mapOf("deviceId" to deviceId),
                ),
            )
            throw SecurityRejectedException(SecurityErrorCode.DEVICE_PENDING_APPROVAL)
        }
        return device
    }

    private fun generateChallenge(): String {
        // Thirty-two random bytes encode to 43 URL-safe Base64 characters without padding.
        val bytes = ByteArray(CHALLENGE_BYTES).also(secureRandom::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        const val CHALLENGE_BYTES = 32
        val CHALLENGE_LIFETIME: Duration = Duration.ofMinutes(2)
    }
}
