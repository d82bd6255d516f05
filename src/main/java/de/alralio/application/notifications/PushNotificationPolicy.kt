/*
 * Holds the shared rules for push kinds: which are admin-only, which start enabled, and which
 * preference setting governs each.
 *
 * Turns server events into per-device push notification drafts. The device-facing path is plan,
 * which maps the event type to a notification kind and keeps only devices allowed to receive it.
 * For each device it builds localized content and strips the reply actions when the recipient has
 * blocked the player. supports and requiresOnlinePlayerSnapshot use the same type-to-kind mapping,
 * so callers can skip unsupported events. They also learn whether plan needs a set of online
 * players.
 */
package de.alralio.application.notifications

import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.localization.PushMessages
import de.alralio.application.notifications.preferences.NotificationPreferenceKind
import de.alralio.application.notifications.preferences.NotificationPreferencesService
import de.alralio.application.push.OnlinePlayerDelivery
import de.alralio.application.push.PushNotificationKind
import de.alralio.application.security.authorization.AlraLioRole
import de.alralio.application.security.devices.PairedDevice
import de.alralio.application.server.events.ServerEventLocalizer
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.player.UserId

import kotlin.random.Random

internal val adminOnlyKinds =
    setOf(
        PushNotificationKind.SERVER_STARTED,
        PushNotificationKind.SERVER_STOPPED,
        PushNotificationKind.PLUGIN_UPDATE_AVAILABLE,
    )

/**
 * Returns true for exactly the kinds in adminOnlyKinds. Server start, server stop and plugin
 * updates therefore start on, while player, private-message and custom-alert kinds start off.
 */
internal fun PushNotificationKind.defaultEnabled(): Boolean =
    this == PushNotificationKind.SERVER_STARTED ||
            this == PushNotificationKind.SERVER_STOPPED ||
            this == PushNotificationKind.PLUGIN_UPDATE_AVAILABLE

/**
 * The when has no else branch, so a new PushNotificationKind will not compile until it gets a
 * mapping here. Names match one-to-one except PLUGIN_UPDATE_AVAILABLE, which maps to
 * PLUGIN_UPDATE.
 */
internal val PushNotificationKind.preferenceKind: NotificationPreferenceKind
    get() =
        when (this) {
            PushNotificationKind.SERVER_STARTED -> NotificationPreferenceKind.SERVER_STARTED
            PushNotificationKind.SERVER_STOPPED -> NotificationPreferenceKind.SERVER_STOPPED
            PushNotificationKind.PLUGIN_UPDATE_AVAILABLE -> NotificationPreferenceKind.PLUGIN_UPDATE
            PushNotificationKind.PLAYER_JOINED -> NotificationPreferenceKind.PLAYER_JOINED
            PushNotificationKind.PLAYER_LEFT -> NotificationPreferenceKind.PLAYER_LEFT
            PushNotificationKind.PLAYER_DIED -> NotificationPreferenceKind.PLAYER_DIED
            PushNotificationKind.PLAYER_KICKED -> NotificationPreferenceKind.PLAYER_KICKED
            PushNotificationKind.PRIVATE_MESSAGE -> NotificationPreferenceKind.PRIVATE_MESSAGE
            PushNotificationKind.CUSTOM_ALERT -> NotificationPreferenceKind.CUSTOM_ALERT
        }

const val DEATH_PHRASES_PER_TONE: Int = 5

/**
 * If no preferences service is given, most kinds fall back to their default enablement, but
 * first-join notices are always off. The server name provider is read once per plan call and
 * defaults to the fixed serverName.
 */
class PushNotificationPolicy(
    private val serverName: String,
    private val preferencesService: NotificationPreferencesService? = null,
    private val messages: PushMessages = PushMessages(),
    private val eventLocalizer: ServerEventLocalizer = ServerEventLocalizer(),
    private val serverNameProvider: suspend () -> String = { serverName },
    private val random: Random = Random.Default,
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) {
    fun supports(event: ServerEventRecord): Boolean = event.type.kind() != null

    // Only kinds that suppress delivery to online players read onlinePlayers in plan; for all
    // other kinds an empty set gives the same result.
    fun requiresOnlinePlayerSnapshot(event: ServerEventRecord): Boolean =
        event.type.kind()?.onlinePlayerDelivery == OnlinePlayerDelivery.SUPPRESS

    suspend fun plan(
        event: ServerEventRecord,
        activeDevices: List<PairedDevice>,
        onlinePlayers: Set<UserId>,
        recipientLocales: Map<UserId, String?> = emptyMap(),
    ): List<PushNotificationDraft> {
        // Event types with no kind produce no drafts at all.
        val kind = event.type.kind() ?: return emptyList()
        // For example, an event at 1000 with a kind lifetime of 60000 expires at 61000 for every
        // recipient.
        val expiresAt = event.occurredAtEpochMillis + kind.lifetimeMillis
        val currentServerName = serverNameProvider()
        // Drawn once per event so all recipients share the same phrase pair, each index in 0..4.
        // The null-playerId guard keeps contentFor's requireNotNull from failing.
        val deathReplyPhrases = if (kind == PushNotificationKind.PLAYER_DIED && event.playerId != null) {
            random.nextInt(5) to random.nextInt(5)
        } else {
            null
        }
        // A device passes only if it is not revoked, is ADMIN for adminOnlyKinds, and has a push
        // target. The event's own player is excluded, online players are dropped for suppressing
        // kinds, and preferences must allow the event. Plugin update notices skip the preference
        // check.
        return activeDevices
            .filter { device ->
                device.revokedAt == null &&
                    (device.role == AlraLioRole.ADMIN || kind !in adminOnlyKinds) &&
                    device.pushTarget != null &&
                    event.playerId != device.userId &&
                    (kind.onlinePlayerDelivery != OnlinePlayerDelivery.SUPPRESS || device.userId !in onlinePlayers) &&
                    (kind == PushNotificationKind.PLUGIN_UPDATE_AVAILABLE || allows(device.userId, event, kind))
            }
            .map { device ->
                val content = contentFor(
                    event = event,
                    kind = kind,
                    locale = recipientLocales[device.userId],
                    serverName = currentServerName,
                    deathReplyPhrases = deathReplyPhrases,
                )
                // A null playerId makes the let yield null, and comparing with true counts that as
                // not blocked.
                val blockedByRecipient = event.playerId?.let { playerId -> blocks.hasBlocked(device.userId, playerId) } == true
                // requireNotNull cannot fail here because the filter already dropped devices
                // without a push target.
                PushNotificationDraft(
                    notificationId = event.id,
                    sourceEventId = event.id,
                    kind = kind,
                    recipientDeviceId = device.id,
                    recipientUserId = device.userId,
                    target = requireNotNull(device.pushTarget),
                    encryptionKey = device.encryptionKey,
                    expiresAtEpochMillis = expiresAt,
                    // Recipients who blocked the player still get the notice, but without type and reply actions.
                    content = if (blockedByRecipient) content.copy(categoryIdentifier = null, joinReply = null, deathReply = null) else content,
                )
            }
    }

    // First-join events need an explicit playerFirstJoinedEnabled opt-in, which is false when the
    // service or preferences are missing. Other events defer to the service per preference kind
    // and player, else to the kind's default.
    private suspend fun allows(userId: UserId, event: ServerEventRecord, kind: PushNotificationKind): Boolean =
        if (event.type == ServerEventType.PLAYER_FIRST_JOINED) {
            preferencesService?.preferences(userId)?.playerFirstJoinedEnabled ?: false
        } else {
            preferencesService?.allows(userId, kind.preferenceKind, event.playerId) ?: kind.defaultEnabled()
        }

    // Both join event types share PLAYER_JOINED, so they get the same lifetime, filtering and join
    // reply; only the message key in contentFor tells them apart.
    private fun ServerEventType.kind(): PushNotificationKind? =
        when (this) {
            ServerEventType.SERVER_STARTED -> PushNotificationKind.SERVER_STARTED
            ServerEventType.SERVER_STOPPED -> PushNotificationKind.SERVER_STOPPED
            ServerEventType.PLUGIN_UPDATE_AVAILABLE -> PushNotificationKind.PLUGIN_UPDATE_AVAILABLE
            ServerEventType.PLAYER_FIRST_JOINED -> PushNotificationKind.PLAYER_JOINED
            ServerEventType.PLAYER_JOINED -> PushNotificationKind.PLAYER_JOINED
            ServerEventType.PLAYER_LEFT -> PushNotificationKind.PLAYER_LEFT
            ServerEventType.PLAYER_KICKED -> PushNotificationKind.PLAYER_KICKED
            ServerEventType.PLAYER_DIED -> PushNotificationKind.PLAYER_DIED
            else -> null
        }

    // Title and subtitle both carry the server name resolved for this plan call; the body text
    // depends on the kind and the recipient's locale.
    private fun contentFor(
        event: ServerEventRecord,
        kind: PushNotificationKind,
        locale: String?,
        serverName: String,
        deathReplyPhrases: Pair<Int, Int>?,
    ): PushNotificationContent =
        PushNotificationContent(
            title = serverName,
            body = when (kind) {
                PushNotificationKind.SERVER_STARTED -> messages.text(locale, "server.started")
                PushNotificationKind.SERVER_STOPPED -> messages.text(locale, "server.stopped")
                // When the event lacks a version detail, the literal "update" is passed as the
                // message argument.
                PushNotificationKind.PLUGIN_UPDATE_AVAILABLE -> messages.text(locale, "plugin.update.available", event.details["version"] ?: "update")
                // kind() never yields these two kinds, so plan cannot reach these branches;
                // reaching them throws IllegalStateException.
                PushNotificationKind.PRIVATE_MESSAGE -> error("Private messages use the dedicated push planner.")
                PushNotificationKind.CUSTOM_ALERT -> error("Custom alerts use the dedicated push planner.")
                PushNotificationKind.PLAYER_JOINED -> messages.text(
                    locale,
                    if (event.type == ServerEventType.PLAYER_FIRST_JOINED) "player.first_joined" else "player.joined",
                    event.playerName ?: messages.text(locale, "player.unknown"),
                )
                PushNotificationKind.PLAYER_LEFT -> messages.text(locale, "player.left", event.playerName ?: messages.text(locale, "player.unknown"))
                PushNotificationKind.PLAYER_KICKED -> messages.text(locale, "player.kicked", event.playerName ?: messages.text(locale, "player.unknown"))
                // The localizer's detail text is preferred; the generic death message is used only
                // when it returns no detail.
                PushNotificationKind.PLAYER_DIED -> eventLocalizer.localize(event, locale).detail ?: messages.text(
                    locale,
                    "player.died",
                    event.playerName ?: messages.text(locale, "player.unknown"),
                )
            },
            threadIdentifier = "server-events",
            deepLink = if (kind == PushNotificationKind.PLUGIN_UPDATE_AVAILABLE) {
                "alralio://admin/update"
            } else {
                "alralio://events"
            },
            serverName = serverName,
            joinReply = if (kind == PushNotificationKind.PLAYER_JOINED) {
                // A join reply needs a player id; its expiry matches the draft's
                // expiresAtEpochMillis.
                event.playerId?.let { playerId ->
                    JoinNotificationReplyContent(
                        eventId = event.id,
                        playerId = playerId.value,
                        expiresAtEpochMillis = event.occurredAtEpochMillis + kind.lifetimeMillis,
                    )
                }
            } else {
                null
            },
            deathReply = deathReplyPhrases?.let { (encourage, tease) ->
                DeathNotificationReplyContent(
                    eventId = event.id,
                    playerId = requireNotNull(event.playerId).value,
                    expiresAtEpochMillis = event.occurredAtEpochMillis + kind.lifetimeMillis,
                    encouragePhraseIndex = encourage,
                    teasePhraseIndex = tease,
                )
            },
            categoryIdentifier = when {
                // Without a player there is no type. plan also clears this field, along with both
                // replies, for recipients who blocked the player.
                event.playerId == null -> null
                kind == PushNotificationKind.PLAYER_JOINED -> "ALRALIO_PLAYER_JOIN"
                kind == PushNotificationKind.PLAYER_DIED -> "ALRALIO_PLAYER_DEATH"
                else -> null
            },
        )
}
