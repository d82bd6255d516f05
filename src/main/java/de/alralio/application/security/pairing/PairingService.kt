/*
 * Runs a two-step device pairing handshake. issue and issueManual store a pairing request that
 * holds only the hash of a fresh secret, and hand the plain secret to the caller. begin looks that
 * request up by hashing the presented secret and keeps a short-lived attempt carrying a random
 * challenge. complete fetches the attempt, checks the device's signature over a transcript of it,
 * consumes the request and saves the device. Attempts live in this instance's registry, so
 * complete must reach the same instance that served begin, and ban and QR-grant checks run at both
 * steps.
 */
package de.alralio.application.security.pairing

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authentication.AuthenticatedDevice
import de.alralio.application.security.authentication.DeviceSignatureVerifierInterface
import de.alralio.application.security.authentication.P256DeviceSignatureVerifier
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.bans.PlayerBanCheck
import de.alralio.application.security.devices.DeviceEncryptionKey
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.P256DeviceEncryptionKeyValidator
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.security.devices.UserRoleRepositoryInterface
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Creates device-bound pairing requests and turns a valid pairing secret plus a
 * device signature into a provable paired device.
 */
class PairingService(
    private val pairingRepository: PairingRepositoryInterface,
    private val deviceRepository: DeviceRepositoryInterface,
    private val secretHasher: PairingSecretHasherInterface = Sha256PairingSecretHasher(),
    private val signatureVerifier: DeviceSignatureVerifierInterface = P256DeviceSignatureVerifier(),
    private val clock: Clock = Clock.systemUTC(),
    private val secureRandom: SecureRandom = SecureRandom(),
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val pairingCompletionRepository: PairingCompletionRepositoryInterface? = null,
    private val userRoleRepository: UserRoleRepositoryInterface? = null,
    private val onManualPairingPending: (suspend (UserId, String) -> Unit)? = null,
    private val isQrGrantActive: (String, Boolean) -> Boolean = { _, _ -> true },
    private val onPairingCompleted: (suspend (String, UserId) -> Unit)? = null,
    private val bans: PlayerBanCheck = PlayerBanCheck { false },
) {
    // Holds attempts for this service instance. begin stores them, complete reads them back
    // through takeActive, and sweepExpired prunes them.
    private val attempts = PairingAttemptRegistry()
    // Shares the injected SecureRandom for grant secrets, manual codes and challenges.
    private val tokens = PairingTokenGenerator(secureRandom)

    // QR-style grant: it lives five minutes and needs no approval, so the device completed from it
    // gets approvedAt set at once.
    suspend fun issue(
        userId: UserId,
        role: AlraLioRole = AlraLioRole.USER,
    ): PairingGrant =
        issueGrant(
            userId = userId,
            role = role,
            secret = tokens.secret(),
            lifetime = PAIRING_GRANT_LIFETIME,
            requiresApproval = false,
        )

    // Manual-code grant: it lives ten minutes and sets requiresApproval, so its device is saved
    // with approvedAt null and isApproved stays false until that field is set elsewhere.
    suspend fun issueManual(
        userId: UserId,
        role: AlraLioRole = AlraLioRole.USER,
    ): PairingGrant =
        issueGrant(
            userId = userId,
            role = role,
            secret = tokens.manualCode(),
            lifetime = MANUAL_PAIRING_GRANT_LIFETIME,
            requiresApproval = true,
        )

    // The order matters: the ban check runs first, then the role is resolved, then the request is
    // persisted, and the issue event is logged last.
    private suspend fun issueGrant(
        userId: UserId,
        role: AlraLioRole,
        secret: String,
        lifetime: Duration,
        requiresApproval: Boolean,
    ): PairingGrant {
        // A banned user never gets a request stored, because this throws before anything is
        // persisted.
        rejectBanned(userId)
        // Fall back to the requested role when no role repository is configured
        // or it returns none.
        val effectiveRole = userRoleRepository?.ensureRole(userId, role) ?: role

        // The expiry comes from the injected clock; issue at 12:00:00 yields 12:05:00, issueManual
        // yields 12:10:00.
        val grant = PairingGrant(
            id = UUID.randomUUID().toString(),
            userId = userId,
            secret = secret,
            expiresAt = clock.instant().plus(lifetime),
        )

        diagnostics.recordingFailures(
            category = DiagnosticCategory.PERSISTENCE,
            message = "pairing_grant_create_failed",
            context = mapOf("pairingRequestId" to grant.id),
        ) {
            // Only the secret's hash is persisted, so begin must hash the presented secret with
            // the same hasher for the lookup to match. Swapping the hasher leaves existing grants
            // unmatchable.
            pairingRepository.create(
                PairingRequest(
                    id = grant.id,
                    userId = grant.userId,
                    secretHash = secretHasher.hash(grant.secret),
                    expiresAt = grant.expiresAt,
                    role = effectiveRole,
                    requiresApproval = requiresApproval,
                ),
            )
        }

        // This is reached only when create returned, since a persistence failure is logged and
        // rethrown above.
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.INFO,
                category = DiagnosticCategory.SECURITY_PAIRING,
                name = "pairing_grant_issued",
                fields = mapOf("pairingRequestId" to grant.id, "userId" to grant.userId.value),
            ),
        )

        // The returned grant is the only place the plain secret exists.
        return grant
    }

    // The first handshake step validates the name and encryption key before any lookup. It returns
    // the challenge the device must sign in complete.
    suspend fun begin(
        connectionId: String,
        secret: String,
        deviceName: String,
        devicePublicKey: String,
        encryptionKey: DeviceEncryptionKey,
    ): PairingChallenge {
        // A blank name fails with IllegalArgumentException from require, not a
        // SecurityRejectedException.
        require(deviceName.isNotBlank()) { "A paired device must have a name." }
        P256DeviceEncryptionKeyValidator.validate(encryptionKey)

        // A single instant drives the sweep, the lookup and the challenge expiry, so all three
        // agree on the current time.
        val now = clock.instant()
        // Evict expired challenges before storing a new one.
        attempts.sweepExpired(now)
        val request = diagnostics.recordingFailures(
            category = DiagnosticCategory.PERSISTENCE,
            message = "pairing_lookup_failed",
            context = mapOf("connectionId" to connectionId),
        ) {
            // A null result, whatever the cause, becomes INVALID_OR_EXPIRED_PAIRING_SECRET.
            pairingRepository.findActiveBySecretHash(secretHasher.hash(secret), now)
        } ?: throw SecurityRejectedException(SecurityErrorCode.INVALID_OR_EXPIRED_PAIRING_SECRET)
        // The ban check uses the user owning the request, not anything tied to the connection.
        rejectBanned(request.userId)
        // completing is false here, so the predicate can tell a start from a finish.
        checkQrGrant(request, completing = false)

        // The name is trimmed. The challenge expires two minutes after now, so begin at 12:04:30
        // gives 12:06:30, independent of the grant's own expiry.
        val attempt = PairingAttempt(
            id = UUID.randomUUID().toString(),
            pairingRequestId = request.id,
            connectionId = connectionId,
            deviceName = deviceName.trim(),
            devicePublicKey = devicePublicKey,
            encryptionKey = encryptionKey,
            challenge = tokens.challenge(),
            expiresAt = now.plus(CHALLENGE_LIFETIME),
        )

        // Without this store, complete has nothing to take for this connection and attempt id.
        attempts.store(attempt)

        return PairingChallenge(attempt.id, attempt.challenge, attempt.expiresAt)
    }

    // The second handshake step proves possession of the device key before any persistence
    // happens.
    suspend fun complete(
        connectionId: String,
        attemptId: String,
        signature: String,
    ): AuthenticatedDevice {
        // The attempt is looked up by both connection id and attempt id, at the current instant.
        val attempt = attempts.takeActive(connectionId, attemptId, clock.instant())
        // The signed message encodes the attempt id, device key, challenge and encryption key. A
        // device must therefore sign exactly what it sent to begin, and altering any of those
        // fields breaks the signature.
        val signatureValid = signatureVerifier.verify(
            publicKey = attempt.devicePublicKey,
            signature = signature,
            message = PairingTranscript.encode(
                attemptId = attempt.id,
                devicePublicKey = attempt.devicePublicKey,
                challenge = attempt.challenge,
                encryptionKey = attempt.encryptionKey,
            ),
        )
        if (!signatureValid) {
            throw SecurityRejectedException(SecurityErrorCode.INVALID_DEVICE_SIGNATURE)
        }

        // This fresh instant becomes consumedAt, pairedAt and, for QR grants, approvedAt.
        val now = clock.instant()
        val pairingRequest = diagnostics.recordingFailures(
            category = DiagnosticCategory.PERSISTENCE,
            message = "pairing_request_load_failed",
            context = mapOf("pairingRequestId" to attempt.pairingRequestId),
        ) {
            // The request is reloaded by id rather than by secret. A missing result becomes
            // PAIRING_REQUEST_NOT_FOUND.
            pairingRepository.findById(attempt.pairingRequestId)
        } ?: throw SecurityRejectedException(SecurityErrorCode.PAIRING_REQUEST_NOT_FOUND)
        // The ban and grant checks repeat because either can change during the challenge window;
        // completing is true now.
        rejectBanned(pairingRequest.userId)
        checkQrGrant(pairingRequest, completing = true)

        // The device id is generated here, so it is known before the save and appears in the log
        // and the result.
        val device = PairedDevice(
            id = UUID.randomUUID().toString(),
            userId = pairingRequest.userId,
            name = attempt.deviceName,
            publicKey = attempt.devicePublicKey,
            encryptionKey = attempt.encryptionKey,
            pairedAt = now,
            role = pairingRequest.role,
            approvedAt = if (pairingRequest.requiresApproval) null else now,
        )
        // consumed is false when the request was already consumed. That case surfaces as
        // PAIRING_SECRET_ALREADY_USED rather than an exception from persistence.
        val consumed = try {
            val repository = pairingCompletionRepository
            if (repository != null) {
                // With a completion repository configured, consuming the request and saving the
                // device happen in this one call.
                repository.consumeAndSaveDevice(
                    pairingRequestId = attempt.pairingRequestId,
                    consumedAt = now,
                    device = device,
                )
            } else {
                // Without one, the fallback consumes first and saves the device only if
                // consumption succeeded.
                consumeAndSaveWithSeparateRepositories(attempt.pairingRequestId, now, device)
            }.also { completed ->
                if (completed && repository != null) {
                    // Read the saved device back through the device repository.
                    deviceRepository.findById(device.id)
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation propagates unlogged so coroutine cancellation is not recorded as a
            // failure.
            throw exception
        } catch (exception: SecurityRejectedException) {
            // Security rejections propagate unlogged. Only other exceptions are recorded as
            // pairing_completion_failed.
            throw exception
        } catch (exception: Exception) {
            recordPersistenceFailure(
                "pairing_completion_failed",
                "pairingRequestId" to attempt.pairingRequestId,
                exception,
            )
            throw exception
        }
        if (!consumed) {
            throw SecurityRejectedException(SecurityErrorCode.PAIRING_SECRET_ALREADY_USED)
        }

        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.INFO,
                category = DiagnosticCategory.SECURITY_PAIRING,
                name = "pairing_completed",
                fields = mapOf("pairingRequestId" to attempt.pairingRequestId, "deviceId" to device.id),
            ),
        )
        // Callbacks run only after the device is stored and the event is logged. The pending
        // callback fires only for requests that require approval.
        onPairingCompleted?.invoke(attempt.pairingRequestId, pairingRequest.userId)
        if (pairingRequest.requiresApproval) {
            onManualPairingPending?.invoke(pairingRequest.userId, attempt.deviceName)
        }

        return AuthenticatedDevice(device.id, device.userId, device.role)
    }

    // Logs a WARN event with the user id, then throws PLAYER_BANNED.
    private fun rejectBanned(userId: UserId) {
        if (bans.isBanned(userId)) {
            diagnostics.record(DiagnosticEvent(DiagnosticsLevel.WARN, DiagnosticCategory.SECURITY_PAIRING, "pairing_rejected_player_banned", fields = mapOf("userId" to userId.value)))
            throw SecurityRejectedException(SecurityErrorCode.PLAYER_BANNED)
        }
    }

    // Only grants that need no approval consult isQrGrantActive, so manual codes bypass it. A
    // rejection reuses the expired-secret code, and the default predicate always passes.
    private fun checkQrGrant(request: PairingRequest, completing: Boolean) {
        if (!request.requiresApproval && !isQrGrantActive(request.id, completing)) {
            throw SecurityRejectedException(SecurityErrorCode.INVALID_OR_EXPIRED_PAIRING_SECRET)
        }
    }

    // Returns false both for an unknown device id and for a saved device still awaiting approval.
    suspend fun isApproved(deviceId: String): Boolean =
        deviceRepository.findById(deviceId)?.approvedAt != null

    // Returns false without saving when consume reports the request already used. Failures in
    // either step are logged under their own messages and rethrown.
    private suspend fun consumeAndSaveWithSeparateRepositories(
        pairingRequestId: String,
        consumedAt: Instant,
        device: PairedDevice,
    ): Boolean {
        val consumed =
            diagnostics.recordingFailures(
                DiagnosticCategory.PERSISTENCE,
                "pairing_secret_consume_failed",
                mapOf("pairingRequestId" to pairingRequestId),
            ) {
                pairingRepository.consume(
                    pairingRequestId = pairingRequestId,
                    consumedAt = consumedAt,
                )
            }
        if (!consumed) {
            return false
        }

        diagnostics.recordingFailures(
            DiagnosticCategory.PERSISTENCE,
            "paired_device_save_failed",
            mapOf("deviceId" to device.id),
        ) {
            deviceRepository.save(device)
        }
        return true
    }

    /**
     * Runs [block], recording an error event for any failure other than
     * cancellation before rethrowing it.
     */
    private inline fun <T> DiagnosticsLoggerInterface.recordingFailures(
        category: DiagnosticCategory,
        message: String,
        context: Map<String, String>,
        block: () -> T,
    ): T =
        try {
            // Because the function is inline, the block may call suspend functions when the caller
            // is itself suspending.
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.ERROR,
                    category = category,
                    name = message,
                    fields = context,
                    throwable = exception,
                ),
            )
            throw exception
        }

    // complete logs failures through this helper rather than recordingFailures, so it can let
    // SecurityRejectedException pass unlogged.
    private fun recordPersistenceFailure(
        message: String,
        field: Pair<String, String>,
        exception: Exception,
    ) {
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.ERROR,
                category = DiagnosticCategory.PERSISTENCE,
                name = message,
                fields = mapOf(field.first to field.second),
                throwable = exception,
            ),
        )
    }

    // Lets an external scheduler prune expired attempts; begin also sweeps each time it runs.
    fun sweepExpiredAttempts(now: Instant = clock.instant()) {
        attempts.sweepExpired(now)
    }

    // The challenge window is shorter than either grant lifetime, so a stalled handshake must
    // restart from begin while its grant is still usable.
    private companion object {
        val CHALLENGE_LIFETIME: Duration = Duration.ofMinutes(2)
        val PAIRING_GRANT_LIFETIME: Duration = Duration.ofMinutes(5)
        val MANUAL_PAIRING_GRANT_LIFETIME: Duration = Duration.ofMinutes(10)
    }
}
