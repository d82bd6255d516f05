/*
 * Pairs a new device with a user account in two steps, under one mutex that guards all in-memory
 * state. begin checks the inputs, rate-limits each connection and finds the owner of the
 * enrollment key. It then stores a pending attempt holding a random challenge. complete consumes
 * that attempt and checks two signatures over a shared transcript: one from the enrollment key and
 * one from the device key. It checks bans again and then registers the device, so complete must
 * follow begin on the same connection within 120 seconds.
 */
package de.alralio.application.security.devices

import de.alralio.application.security.SecurityErrorCode
import de.alralio.application.security.SecurityRejectedException
import de.alralio.application.security.authentication.P256DeviceSignatureVerifier
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.bans.PlayerBanCheck
import de.alralio.domain.player.UserId

import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.LinkedHashMap
import java.util.UUID

import kotlin.text.Charsets

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceEnrollmentService(
    private val installationId: String,
    val repository: DeviceEnrollmentRepositoryInterface,
    private val roles: UserRoleRepositoryInterface,
    private val clock: Clock = Clock.systemUTC(),
    private val bans: PlayerBanCheck = PlayerBanCheck { false },
) {
    data class Challenge(val attemptId: String, val challenge: String)

    private data class Attempt(
        val connection: String,
        val key: String,
        val deviceKey: String,
        val name: String,
        val encryptionKey: DeviceEncryptionKey,
        val challenge: String,
        val expires: Instant,
    )

    // Pending attempts keyed by attempt id, in insertion order; entries whose expiry is not after
    // now are purged on each begin.
    private val attempts = LinkedHashMap<String, Attempt>()
    // Per connection, the start of its counting window and how many begins it has made; an entry
    // is dropped once its start is more than 60 seconds old.
    private val starts = LinkedHashMap<String, Pair<Instant, Int>>()
    private val mutex = Mutex()
    private val verifier = P256DeviceSignatureVerifier()

    suspend fun begin(
        connection: String,
        key: String,
        deviceKey: String,
        name: String,
        encryptionKey: DeviceEncryptionKey,
    ): Challenge = mutex.withLock {
        require(key.length in 1..256 && deviceKey.length in 1..256)
        require(name.isNotBlank() && name.length <= 100 && '\n' !in name)
        P256DeviceEncryptionKeyValidator.validate(encryptionKey)
        attempts.entries.removeIf { !it.value.expires.isAfter(clock.instant()) }
        starts.entries.removeIf { it.value.first.plusSeconds(60).isBefore(clock.instant()) }
        /**
         * Caps tracking at 4096 connections, while connections already tracked may still proceed.
         */
        require(starts.size < 4096 || starts.containsKey(connection))
        val current = starts[connection] ?: (clock.instant() to 0)
        /**
         * The count is checked before it is incremented, so six begins fit in one window: calls 1
         * to 6 at t+0..t+30 pass and a seventh is rejected until the entry ages out after t+60.
         */
        if (current.second >= 6) throw IllegalArgumentException("Too many enrollment attempts")
        starts[connection] = current.first to current.second + 1
        /**
         * At most 1024 pending attempts overall and 3 per connection.
         */
        require(attempts.size < 1024 && attempts.values.count { it.connection == connection } < 3)
        val owner = repository.owner(key) ?: throw IllegalArgumentException("Enrollment is unavailable")
        require(repository.enabled(owner))
        rejectBanned(owner)
        val id = UUID.randomUUID().toString()
        /**
         * 32 random bytes encode to a 43-character unpadded base64url challenge.
         */
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        attempts[id] = Attempt(connection, key, deviceKey, name.trim(), encryptionKey, challenge, clock.instant().plusSeconds(120))
        Challenge(id, challenge)
    }

    suspend fun complete(
        connection: String,
        id: String,
        enrollmentSignature: String,
        deviceSignature: String,
    ): PairedDevice = mutex.withLock {
        require(enrollmentSignature.length in 1..256 && deviceSignature.length in 1..256)
        // The attempt is removed before any check, so a wrong connection, an expired attempt or a
        // bad signature still uses it up.
        val attempt = attempts.remove(id) ?: throw IllegalArgumentException("Required value was null.")
        require(attempt.connection == connection && attempt.expires.isAfter(clock.instant()))
        // Both keys must sign these exact newline-joined bytes, so the field order and the leading
        // tag must match what clients sign.
        val transcript = listOf(
            "alralio-enrollment-v1",
            installationId,
            id,
            attempt.challenge,
            attempt.key,
            attempt.deviceKey,
            attempt.name,
            attempt.encryptionKey.keyId.toString(),
            attempt.encryptionKey.publicKeyBase64Url,
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
        require(verifier.verify(attempt.key, enrollmentSignature, transcript))
        require(verifier.verify(attempt.deviceKey, deviceSignature, transcript))
        // The owner is looked up again and the ban is checked again, since either may have changed
        // during the 120-second window.
        val owner = repository.owner(attempt.key) ?: throw IllegalArgumentException("Required value was null.")
        rejectBanned(owner)
        // The role falls back to USER when roleFor returns null, and a null result from register
        // rejects the enrollment.
        repository.register(
            attempt.key,
            PairedDevice(UUID.randomUUID().toString(), owner, attempt.name, attempt.deviceKey, clock.instant(), attempt.encryptionKey, role = roles.roleFor(owner) ?: AlraLioRole.USER),
        ) ?: throw IllegalArgumentException("Enrollment is unavailable")
    }

    /** Authorizes an additional public key for the given user. */
    suspend fun authorizeKey(userId: UserId, publicKey: String) {
        require(publicKey.length in 1..256)
        // Only X.509-encoded EC keys on a 256-bit curve are accepted.
        val parsed = java.security.KeyFactory.getInstance("EC").generatePublic(
            java.security.spec.X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey)),
        ) as java.security.interfaces.ECPublicKey
        // Keys that are not EC fail at the cast above, and other EC curves fail here.
        require(parsed.params.curve.field.fieldSize == 256)
        repository.authorizeKey(userId, publicKey)
    }

    private fun rejectBanned(owner: UserId) {
        // Shared by begin and complete, so a ban blocks both requesting and finishing an
        // enrollment.
        if (bans.isBanned(owner)) throw SecurityRejectedException(SecurityErrorCode.PLAYER_BANNED)
    }
}
