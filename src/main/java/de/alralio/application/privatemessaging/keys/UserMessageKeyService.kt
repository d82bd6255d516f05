/*
 * Manages per-user message key versions that a user's approved, unrevoked paired devices share:
 * registering the first key, rotating to later versions, recording which versions each device
 * holds, and passing encrypted grants between sibling devices so each can obtain versions it
 * lacks. Each operation reads a repository snapshot of versions, acknowledgements and grants,
 * joins it with the user's approved devices, and notifies the publisher for that user after a
 * change. The state queries derive what a device holds, what waits for its acknowledgement and
 * which siblings it could serve. wrapPlan picks, for each message participant, either the user's
 * current version or a device's own key as the encryption target.
 */
package de.alralio.application.privatemessaging.keys

import de.alralio.application.security.devices.DeviceEncryptionKey
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.P256DeviceEncryptionKeyValidator
import de.alralio.application.security.devices.PairedDevice
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.player.UserId
import java.time.Clock
import java.util.Base64

/**
 * The default publisher drops every change notification, and the default clock is system UTC time.
 * Callers can pass their own; the clock stamps new key versions and drives the grace-period check
 * in mayCreateVersion.
 */
class UserMessageKeyService(
    private val repository: UserMessageKeyRepositoryInterface,
    private val devices: DeviceRepositoryInterface,
    private val publisher: UserMessageKeyStatePublisherInterface = object : UserMessageKeyStatePublisherInterface {
        override suspend fun publishChanged(userId: UserId) = Unit
    },
    private val clock: Clock = Clock.systemUTC(),
) {
    suspend fun state(device: PairedDevice): MessageKeyState {
        val snapshot = repository.snapshot(device.userId)
        val approved = approvedDevices(device.userId)
        return state(device, snapshot, approved)
    }

    // Missing means existing versions this device has neither acknowledged nor been granted. For
    // each one, the sorted, deduplicated names of other approved devices that acknowledged it are
    // returned. Versions no sibling holds are left out. Example: versions {1,2,3}, acknowledged
    // {1}, granted {2} gives missing {3}; if "Laptop" and "Phone" acknowledged 3, the result is
    // User(user,3) to ["Laptop","Phone"].
    suspend fun missingKeySources(device: PairedDevice): Map<MessageKeyTarget.User, List<String>> {
        val snapshot = repository.snapshot(device.userId)
        val missing = snapshot.versions.map(UserMessageKeyVersion::version).toSet() -
            snapshot.acknowledged(device.id) -
            snapshot.granted(device.id)
        if (missing.isEmpty()) return emptyMap()

        val approved = approvedDevices(device.userId)
        val otherDevices = approved.filter { it.id != device.id }
        return buildMap {
            missing.forEach { version ->
                val names = otherDevices
                    .filter { version in snapshot.acknowledged(it.id) }
                    .map(PairedDevice::name)
                    .distinct()
                    .sorted()
                if (names.isNotEmpty()) put(MessageKeyTarget.User(device.userId, version), names)
            }
        }
    }

    // Returns the same state as state(device), but also publishes a change when another approved
    // device has acknowledged a version this device lacks, so that siblings learn a grant is
    // wanted.
    suspend fun requestState(device: PairedDevice): MessageKeyState {
        val snapshot = repository.snapshot(device.userId)
        val approved = approvedDevices(device.userId)
        val state = state(device, snapshot, approved)
        val ownAcknowledged = snapshot.acknowledged(device.id)
        val ownGranted = snapshot.granted(device.id)
        val missing = snapshot.versions.map(UserMessageKeyVersion::version).toSet() -
            ownAcknowledged -
            ownGranted
        val grantable = approved.any { other ->
            other.id != device.id && snapshot.acknowledged(other.id).any(missing::contains)
        }
        if (grantable && device.approvedAt != null) publisher.publishChanged(device.userId)
        return state
    }

    // The key is validated even for unapproved devices, so a malformed key throws before the
    // approval check. Unapproved devices then return silently. For approved devices an EXISTS
    // rejection is swallowed, so reconnecting once a first key exists does nothing; other
    // rejections propagate.
    suspend fun registerOnConnection(device: PairedDevice, publicKeyBase64Url: String) {
        validatePublicKey(publicKeyBase64Url)
        if (device.approvedAt == null) return
        try {
            register(device, publicKeyBase64Url)
        } catch (rejected: UserMessageKeyRejectedException) {
            if (rejected.code != UserMessageKeyErrorCode.EXISTS) throw rejected
        }
    }

    // Always creates version 1. A false result from registerFirst is reported as EXISTS, and no
    // change is published.
    suspend fun register(device: PairedDevice, publicKeyBase64Url: String) {
        requireApproved(device)
        validatePublicKey(publicKeyBase64Url)
        val key = UserMessageKeyVersion(device.userId, 1, publicKeyBase64Url, clock.millis())
        if (!repository.registerFirst(key, device.id)) {
            throw UserMessageKeyRejectedException(UserMessageKeyErrorCode.EXISTS)
        }
        publisher.publishChanged(device.userId)
    }

    // Replaces rather than extends the device's acknowledgement set, after dropping unknown
    // version numbers. Example: known {1,2}, sent {2,5} stores {2}; an empty set clears every
    // acknowledgement. More than 64 entries throws IllegalArgumentException.
    suspend fun acknowledge(device: PairedDevice, versions: Set<Int>) {
        requireApproved(device)
        require(versions.size <= MAX_VERSIONS_PER_REQUEST)
        val snapshot = repository.snapshot(device.userId)
        val known = snapshot.versions.map(UserMessageKeyVersion::version).toSet()
        repository.replaceAcknowledgements(device.userId, device.id, versions intersect known)
        publisher.publishChanged(device.userId)
    }

    suspend fun rotate(
        device: PairedDevice,
        version: Int,
        publicKeyBase64Url: String,
        grants: List<UserMessageKeyGrantUpload>,
    ) {
        requireApproved(device)
        validatePublicKey(publicKeyBase64Url)
        val snapshot = repository.snapshot(device.userId)
        val approved = approvedDevices(device.userId)
        val current = snapshot.current
        // Rotation requires an existing current version, and the new number must be exactly one
        // higher. With current 3, only 4 is accepted, so concurrent or skipped rotations fail with
        // VERSION_CONFLICT.
        if (current == null ||
            version != current.version + 1 ||
            !mayCreateVersion(device, snapshot)
        ) {
            throw UserMessageKeyRejectedException(UserMessageKeyErrorCode.VERSION_CONFLICT)
        }
        // Grants may carry any version from 1 up to the new one. The rotating device can therefore
        // hand out the new key and older ones in the same request.
        val validated = validateGrants(device, grants, approved, (1..version).toSet())
        val key = UserMessageKeyVersion(device.userId, version, publicKeyBase64Url, clock.millis())
        // A false result from the repository is also reported as VERSION_CONFLICT, and nothing is
        // published.
        if (!repository.rotate(key, device.id, validated)) {
            throw UserMessageKeyRejectedException(UserMessageKeyErrorCode.VERSION_CONFLICT)
        }
        publisher.publishChanged(device.userId)
    }

    suspend fun uploadGrants(
        device: PairedDevice,
        grants: List<UserMessageKeyGrantUpload>,
    ) {
        requireApproved(device)
        require(grants.isNotEmpty() && grants.size <= MAX_GRANTS_PER_REQUEST)
        val snapshot = repository.snapshot(device.userId)
        // A device may only grant versions that it has acknowledged and that still exist in the
        // snapshot.
        val held = snapshot.acknowledged(device.id).intersect(
            snapshot.versions.map(UserMessageKeyVersion::version).toSet(),
        )
        val approved = approvedDevices(device.userId)
        val validated = validateGrants(device, grants, approved, held)
        repository.saveGrants(validated)
        publisher.publishChanged(device.userId)
    }

    // Returns grants addressed to this device, minus versions it already acknowledged and minus
    // grants whose version no longer exists. Each grant is paired with that version's public key.
    suspend fun grants(device: PairedDevice): List<UserMessageKeyGrantForDevice> {
        requireApproved(device)
        val snapshot = repository.snapshot(device.userId)
        val publicKeys = snapshot.versions.associate { it.version to it.publicKeyBase64Url }
        val acknowledged = snapshot.acknowledged(device.id)
        return repository.grantsFor(device.id)
            .filter { it.version !in acknowledged }
            .mapNotNull { grant ->
                publicKeys[grant.version]?.let { UserMessageKeyGrantForDevice(grant, it) }
            }
    }

    // Ciphertext must decode to exactly 48 bytes. A change is published only when the repository
    // reports that a grant was rejected.
    suspend fun rejectGrant(
        device: PairedDevice,
        version: Int,
        ciphertext: String,
    ) {
        requireApproved(device)
        require(version > 0)
        requireBase64Url(ciphertext, 48)
        if (!repository.rejectGrant(device.id, version, ciphertext)) return
        publisher.publishChanged(device.userId)
    }

    suspend fun deviceApproved(device: PairedDevice) {
        publisher.publishChanged(device.userId)
    }

    suspend fun revocationCommitted(device: PairedDevice) {
        publisher.publishChanged(device.userId)
    }

    // Acknowledged versions that still exist come first, newest first, and the device's own target
    // is always last. Example: acknowledged {1,3} with versions {1,2,3} gives User(u,3),
    // User(u,1), Device(id).
    suspend fun readableTargets(device: PairedDevice): List<MessageKeyTarget> {
        val snapshot = repository.snapshot(device.userId)
        val versions = snapshot.versions.map(UserMessageKeyVersion::version).toSet()
        return snapshot.acknowledged(device.id).intersect(versions)
            .sortedDescending()
            .map { MessageKeyTarget.User(device.userId, it) } +
            MessageKeyTarget.Device(device.id)
    }

    suspend fun wrapPlan(
        participantDevices: List<PairedDevice>,
        participantIds: Set<UserId>,
    ): MessageKeyWrapPlan {
        val snapshots = repository.snapshots(participantIds)
        val userTargets = linkedMapOf<UserId, MessageKeyTarget.User>()
        val recipients = mutableListOf<MessageKeyWrapPlan.Recipient>()
        // Iteration follows participantIds order, and the linked map keeps it. Users with no
        // snapshot or no current version get no user target.
        participantIds.forEach { userId ->
            val current = snapshots[userId]?.current ?: return@forEach
            val target = MessageKeyTarget.User(userId, current.version)
            userTargets[userId] = target
            recipients.add(MessageKeyWrapPlan.Recipient(target, current.publicKeyBase64Url))
        }
        // This interim plan has no recipients and exists only so targetFor can be asked. Devices,
        // deduplicated by id, for which it yields a Device target are added as recipients under
        // their own encryption key.
        val plan = MessageKeyWrapPlan(emptyList(), userTargets, snapshots)
        participantDevices.distinctBy(PairedDevice::id).forEach { device ->
            if (plan.targetFor(device) is MessageKeyTarget.Device) {
                recipients += MessageKeyWrapPlan.Recipient(
                    target = MessageKeyTarget.Device(device.id),
                    publicKeyBase64Url = device.encryptionKey.publicKeyBase64Url,
                )
            }
        }
        return MessageKeyWrapPlan(recipients, userTargets, snapshots)
    }

    private fun state(
        device: PairedDevice,
        snapshot: UserMessageKeySnapshot,
        approved: List<PairedDevice>,
    ): MessageKeyState {
        val current = snapshot.current
        val versions = snapshot.versions.map(UserMessageKeyVersion::version).toSet()
        // Acknowledgements are limited to versions that still exist, so stale entries never reach
        // the state.
        val acknowledged = snapshot.acknowledged(device.id).intersect(versions)
        val isApproved = device.approvedAt != null && device.revokedAt == null
        // Only an approved, unrevoked device sees siblings waiting on it. For each other approved
        // device, these are versions it lacks that this device has acknowledged and could grant.
        // Example: versions {1,2}, this device acknowledged {1,2}, the other acknowledged {1} with
        // no grants, so it awaits {2}.
        val awaiting = if (!isApproved) emptyList() else approved.filter { it.id != device.id }
            .mapNotNull { other ->
                val missing = versions - snapshot.acknowledged(other.id) -
                    snapshot.granted(other.id)
                val requested = missing.intersect(acknowledged)
                requested.takeIf { it.isNotEmpty() }?.let {
                    DeviceAwaitingGrant(
                        deviceId = other.id,
                        deviceEncryptionPublicKeyBase64Url = other.encryptionKey.publicKeyBase64Url,
                        missingVersions = it.sorted(),
                    )
                }
            }
        return MessageKeyState(
            current = current,
            versions = snapshot.versions,
            rotationRequired = isApproved && mayCreateVersion(device, snapshot),
            acknowledgedVersions = acknowledged.sorted(),
            pendingGrantVersions = snapshot.granted(device.id).minus(acknowledged)
                .intersect(versions)
                .sorted(),
            devicesAwaitingGrant = awaiting,
        )
    }

    // A device that holds no copy of the current version may only create a new one once the grace period is over.
    private fun mayCreateVersion(
        device: PairedDevice,
        snapshot: UserMessageKeySnapshot,
    ): Boolean {
        val current = snapshot.current ?: return false
        if (current.version in snapshot.acknowledged(device.id) ||
            current.version in snapshot.granted(device.id)
        ) {
            return false
        }
        // When the clock reads earlier than the stored creation time, creation is allowed;
        // otherwise a full 60 seconds must pass. Example: created at 1_000_000, now 1_030_000
        // gives false, and 1_060_000 gives true.
        val now = clock.millis()
        return now < current.createdAtEpochMillis ||
            now >= current.createdAtEpochMillis + NEW_VERSION_GRACE_MILLIS
    }

    private fun validateGrants(
        device: PairedDevice,
        grants: List<UserMessageKeyGrantUpload>,
        approved: List<PairedDevice>,
        allowedVersions: Set<Int>,
    ): List<UserMessageKeyGrant> {
        require(grants.size <= MAX_GRANTS_PER_REQUEST)
        val targets = approved.filter { it.id != device.id }.map(PairedDevice::id).toSet()
        // A single bad target or version rejects the whole request with GRANT_TARGET_INVALID
        // before anything is saved. Each field must decode to exactly the given byte count. For
        // duplicate pairs of device and version, only the first upload is kept.
        return grants.map { upload ->
            if (upload.deviceId !in targets || upload.version !in allowedVersions) {
                throw UserMessageKeyRejectedException(UserMessageKeyErrorCode.GRANT_TARGET_INVALID)
            }
            requireBase64Url(upload.ephemeralPublicKeyBase64Url, 65)
            requireBase64Url(upload.nonceBase64Url, 12)
            requireBase64Url(upload.ciphertextBase64Url, 48)
            UserMessageKeyGrant(
                deviceId = upload.deviceId,
                userId = device.userId,
                version = upload.version,
                createdByDeviceId = device.id,
                ephemeralPublicKeyBase64Url = upload.ephemeralPublicKeyBase64Url,
                nonceBase64Url = upload.nonceBase64Url,
                ciphertextBase64Url = upload.ciphertextBase64Url,
            )
        }.distinctBy { it.deviceId to it.version }
    }

    // The approval and revocation filter is applied again to whatever the device repository
    // returns as active.
    private suspend fun approvedDevices(userId: UserId): List<PairedDevice> =
        devices.activeMessageDevicesByUserIds(setOf(userId))
            .filter { it.approvedAt != null && it.revokedAt == null }

    private fun requireApproved(device: PairedDevice) {
        require(device.approvedAt != null && device.revokedAt == null) {
            "Only approved devices manage message keys."
        }
    }

    private fun validatePublicKey(publicKeyBase64Url: String) {
        // The length cap is checked before parsing. The key is wrapped as version 1 so the P-256
        // validator can check it.
        require(publicKeyBase64Url.length <= MAX_PUBLIC_KEY_LENGTH)
        P256DeviceEncryptionKeyValidator.validate(
            DeviceEncryptionKey(
                keyId = 1L,
                publicKeyBase64Url = publicKeyBase64Url,
            ),
        )
    }

    private fun requireBase64Url(value: String, expectedBytes: Int) {
        // A string the URL-safe decoder cannot parse is treated like a wrong length, and both
        // cases throw IllegalArgumentException with the same message.
        val decoded = runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
        require(decoded != null && decoded.size == expectedBytes) {
            "A grant field has an unexpected length."
        }
    }

    // Request-size limits, a cap on public key string length, and the one-minute grace period used
    // by mayCreateVersion.
    private companion object {
        const val MAX_VERSIONS_PER_REQUEST = 64
        const val MAX_GRANTS_PER_REQUEST = 256
        const val MAX_PUBLIC_KEY_LENGTH = 256
        const val NEW_VERSION_GRACE_MILLIS = 60_000L
    }
}
