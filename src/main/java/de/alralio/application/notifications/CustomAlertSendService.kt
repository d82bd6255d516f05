/*
 * Sends a trimmed custom alert text to a set of users as push deliveries. The sender's blockers
 * are removed from the recipients first. A server event is then recorded, and the remaining users
 * are narrowed to those whose notification preferences allow custom alerts. The active message
 * devices of those users are turned into push deliveries by the planner, and all deliveries are
 * appended to the repository in one call. Each outcome (nothing allowed, no device with a push
 * target, or queued) writes one diagnostic event.
 */
package de.alralio.application.notifications

import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.notifications.outbox.CustomAlertPushPlannerInterface
import de.alralio.application.notifications.outbox.CustomAlertPushRequest
import de.alralio.application.notifications.outbox.CustomAlertRepositoryInterface
import de.alralio.application.notifications.outbox.CustomAlertSenderKind
import de.alralio.application.notifications.preferences.NotificationPreferenceKind
import de.alralio.application.notifications.preferences.NotificationPreferencesService
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.util.UUID

/**
 * Only the repository, device lookup, preference service and planner are required; the clock, id
 * source, server name, event ingestion, player directory and block policy all have defaults, so
 * tests can fix time and ids.
 */
class CustomAlertSendService(
    private val repository: CustomAlertRepositoryInterface,
    private val devices: DeviceRepositoryInterface,
    private val preferences: NotificationPreferencesService,
    private val pushPlanner: CustomAlertPushPlannerInterface,
    private val players: KnownPlayerDirectoryInterface? = null,
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val alertId: () -> String = { UUID.randomUUID().toString() },
    private val serverNameProvider: suspend () -> String = { "Unknown server" },
    private val events: ServerEventIngestionService? = null,
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) {
    // Returns the recipients that passed the block and preference checks, even when none of them
    // had a device to push to; it throws IllegalArgumentException for blank text.
    suspend fun send(
        senderUsername: String,
        recipientUserIds: Set<UserId>,
        text: String,
        senderKind: CustomAlertSenderKind = CustomAlertSenderKind.PLAYER,
        senderUserId: UserId? = null,
        visibleToEveryone: Boolean = false,
    ): Set<UserId> {
        val normalizedText = text.trim()
        require(normalizedText.isNotEmpty()) { "A custom alert must not be blank." }
        // Blocking is applied only when a sender user id is given; with a null sender no recipient
        // is removed.
        val blocked = senderUserId?.let { blocks.ownersBlocking(it) }.orEmpty()
        val preBlockedRecipients = recipientUserIds - blocked
        // One id and one timestamp are shared by the server event and every planned delivery, so
        // they can be matched later.
        val alertIdentifier = alertId()
        val sentAtMillis = currentTimeMillis()
        // The event is recorded before preferences are checked, so it exists even when no push is
        // queued.
        events?.record(ServerEventRecord(
            id = alertIdentifier,
            type = ServerEventType.CUSTOM_ALERT,
            occurredAtEpochMillis = sentAtMillis,
            playerId = senderUserId,
            playerName = senderUsername.takeIf { senderKind == CustomAlertSenderKind.PLAYER },
            details = mapOf("text" to normalizedText, "senderKind" to senderKind.name),
            // Restricted to the recipients unless the alert is visible to everyone.
            audienceUserIds = preBlockedRecipients.takeUnless { visibleToEveryone },
        ))
        // Preferences are checked per user after blocking, so blocked users never count as
        // skipped.
        val allowedRecipients = preBlockedRecipients
            .filter { preferences.allows(it, NotificationPreferenceKind.CUSTOM_ALERT, null) }
            .toSet()
        // For example, 5 recipients left after blocking with 3 allowing alerts gives 2 skipped.
        val skippedByPreferenceCount = preBlockedRecipients.size - allowedRecipients.size
        // This branch is also taken when the recipient set was empty or every recipient blocks the
        // sender; targetUserCount then reports the count after blocking.
        if (allowedRecipients.isEmpty()) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.CLOUD,
                    name = "custom_alert_not_queued",
                    fields = mapOf(
                        "alertId" to alertIdentifier,
                        "reason" to "all_recipients_disabled_preference",
                        "targetUserCount" to preBlockedRecipients.size.toString(),
                    ),
                ),
            )
            return emptySet()
        }
        // Only devices of allowed users are fetched; a user with several devices gets one delivery
        // per device.
        val candidateDevices = devices.activeMessageDevicesByUserIds(allowedRecipients)
        val deliveries = candidateDevices.mapNotNull { device ->
            if (device.pushTarget == null) {
                return@mapNotNull null
            }
            // The server name provider and the player lookup run once for each device, not once
            // per alert.
            pushPlanner.plan(
                CustomAlertPushRequest(
                    alertId = alertIdentifier,
                    senderUsername = senderUsername,
                    text = normalizedText,
                    recipientDevice = device,
                    sentAtEpochMillis = sentAtMillis,
                    recipientLocale = players?.findById(device.userId)?.minecraftLocale,
                    senderKind = senderKind,
                    serverName = serverNameProvider(),
                ),
            )
        }
        // Allowed recipients are still returned here, so the caller sees who was eligible even
        // though nothing was queued.
        if (deliveries.isEmpty()) {
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.CLOUD,
                    name = "custom_alert_not_queued",
                    fields = mapOf(
                        "alertId" to alertIdentifier,
                        "reason" to "no_device_with_push_target",
                        "targetUserCount" to preBlockedRecipients.size.toString(),
                        "candidateDeviceCount" to candidateDevices.size.toString(),
                    ),
                ),
            )
            return allowedRecipients
        }
        // All deliveries go to the repository in a single append, after every device has been
        // planned.
        repository.append(deliveries)
        diagnostics.record(
            DiagnosticEvent(
                level = DiagnosticsLevel.INFO,
                category = DiagnosticCategory.CLOUD,
                name = "custom_alert_queued",
                fields = mapOf(
                    "alertId" to alertIdentifier,
                    "targetUserCount" to preBlockedRecipients.size.toString(),
                    "deliveryCount" to deliveries.size.toString(),
                    "skippedByPreferenceCount" to skippedByPreferenceCount.toString(),
                ),
            ),
        )
        return allowedRecipients
    }
}
