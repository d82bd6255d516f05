/*
 * Turns a server event into encrypted push deliveries for the outbox. The policy decides whether
 * the event is supported and builds per-device drafts from the active devices, an optional
 * online-player snapshot and each recipient's locale. Each draft's content is serialized,
 * encrypted for that device's key and wrapped as a delivery. Drafts that fail are logged and
 * dropped without stopping the rest. Afterwards, the recipients of join and death events are
 * recorded in the optional reply repositories, keyed by the event id.
 */
package de.alralio.application.notifications.outbox

import de.alralio.application.notifications.PushNotificationPolicy
import de.alralio.application.notifications.crypto.PushNotificationContentSerializerInterface
import de.alralio.application.notifications.crypto.PushPayloadEncryptionRequest
import de.alralio.application.notifications.crypto.PushPayloadEncryptorInterface
import de.alralio.application.notifications.deathreply.DeathNotificationReplyRepositoryInterface
import de.alralio.application.notifications.joinreply.JoinNotificationReplyRepositoryInterface
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.application.push.PushEncryptedPayload
import de.alralio.application.push.PushOutboxDelivery
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.server.PlayerPresenceInterface
import de.alralio.application.server.events.PushOutboxPlannerInterface
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface

import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException

class PushOutboxPlanner(
    private val deviceRepository: DeviceRepositoryInterface,
    private val playerPresence: PlayerPresenceInterface,
    private val installationId: String,
    private val policy: PushNotificationPolicy,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val encryptor: PushPayloadEncryptorInterface,
    private val contentSerializer: PushNotificationContentSerializerInterface,
    private val playerDirectory: KnownPlayerDirectoryInterface? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val joinReplies: JoinNotificationReplyRepositoryInterface? = null,
    private val deathReplies: DeathNotificationReplyRepositoryInterface? = null,
) : PushOutboxPlannerInterface {
    /**
     * Returns an empty list for unsupported events. Otherwise it returns one delivery per draft
     * that serialized and encrypted without error, so the list can be shorter than the policy's
     * plan.
     */
    override suspend fun plan(event: ServerEventRecord): List<PushOutboxDelivery> {
        if (!policy.supports(event)) return emptyList()
        // Presence is queried only when the policy asks for it. Only entries whose online flag is
        // true contribute their id; otherwise the policy receives an empty set.
        val onlinePlayers = if (policy.requiresOnlinePlayerSnapshot(event)) {
            playerPresence.onlinePlayers().asSequence().filter { it.online }.map { it.id }.toSet()
        } else {
            emptySet()
        }
        // Read once so every delivery from this event shares the same creation time.
        val now = clock.millis()
        val recipientDevices = deviceRepository.activeDevices()
        // Each user is looked up once, even with several devices. The locale is null when no
        // directory is configured or the player is unknown, so a user with two devices yields one
        // map entry.
        val recipientLocales = recipientDevices.map { it.userId }
            .distinct()
            .associateWith { userId -> playerDirectory?.findById(userId)?.minecraftLocale }
        return policy.plan(
            event = event,
            activeDevices = recipientDevices,
            onlinePlayers = onlinePlayers,
            recipientLocales = recipientLocales,
        ).mapNotNull { draft ->
            try {
                val plaintext = contentSerializer.serialize(draft.content)
                // The inner try ensures the plaintext buffer is wiped even when encryption throws.
                // The outer catch then handles that failure.
                val encrypted = try {
                    encryptor.encrypt(
                        PushPayloadEncryptionRequest(
                            installationId = installationId,
                            recipientId = draft.recipientDeviceId,
                            notificationId = draft.notificationId,
                            expiresAtEpochMillis = draft.expiresAtEpochMillis,
                            recipientKeyId = draft.encryptionKey.keyId,
                            recipientPublicKeyBase64Url = draft.encryptionKey.publicKeyBase64Url,
                            plaintext = plaintext,
                        ),
                    )
                } finally {
                    // Wipe the serialized plaintext once encryption is done.
                    plaintext.fill(0)
                }
                // Each delivery gets a fresh random id, the shared timestamp and zero attempts.
                // Provider, token and APNs environment come from the draft's target, and only the
                // encrypted fields are kept, never the plaintext.
                PushOutboxDelivery(
                    id = UUID.randomUUID().toString(),
                    sourceEventId = draft.sourceEventId,
                    notificationId = draft.notificationId,
                    kind = draft.kind,
                    recipientDeviceId = draft.recipientDeviceId,
                    recipientUserId = draft.recipientUserId,
                    provider = draft.target.provider,
                    pushToken = draft.target.token,
                    apnsEnvironment = draft.target.apnsEnvironment,
                    expiresAtEpochMillis = draft.expiresAtEpochMillis,
                    onlinePlayerDelivery = draft.kind.onlinePlayerDelivery,
                    encryptedPayload = PushEncryptedPayload(
                        version = encrypted.version,
                        keyId = encrypted.keyId,
                        ephemeralPublicKeyBase64Url = encrypted.ephemeralPublicKeyBase64Url,
                        nonceBase64Url = encrypted.nonceBase64Url,
                        ciphertextBase64Url = encrypted.ciphertextBase64Url,
                    ),
                    enqueuedAtEpochMillis = now,
                    attemptCount = 0,
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled coroutine
                // stops planning instead of being logged as an encryption failure.
                throw exception
            } catch (exception: Exception) {
                // The warning carries the event type, push kind and exception class name as
                // metadata, plus the exception itself.
                diagnostics.record(
                    DiagnosticEvent(
                        level = DiagnosticsLevel.WARN,
                        category = DiagnosticCategory.CLOUD,
                        name = "push_outbox_encryption_failed",
                        fields = mapOf(
                            "eventType" to event.type.name,
                            "pushKind" to draft.kind.name,
                            "errorType" to exception::class.simpleName.orEmpty(),
                        ),
                        throwable = exception,
                    ),
                )
                // Returning null makes mapNotNull skip only this draft, and the remaining drafts
                // are still processed.
                null
            }
        }.also { deliveries ->
            if (event.type == ServerEventType.PLAYER_JOINED || event.type == ServerEventType.PLAYER_FIRST_JOINED) {
                // Recipients come from the deliveries actually built, deduplicated by user. This
                // call still runs with an empty set when every draft failed or none were planned.
                joinReplies?.recordRecipients(
                    eventId = event.id,
                    recipientIds = deliveries.map { it.recipientUserId }.toSet(),
                )
            }
            // Death recipients are recorded only when the event names a player. Both recordings
            // are skipped silently when their repository was not supplied.
            if (event.type == ServerEventType.PLAYER_DIED && event.playerId != null) {
                deathReplies?.recordRecipients(
                    eventId = event.id,
                    recipientIds = deliveries.map { it.recipientUserId }.toSet(),
                )
            }
        }
    }
}
