/*
 * Connects the application layer to a Bukkit server: it turns online and known players into domain
 * snapshots, delivers broadcast, private and reply messages in each recipient's locale, and runs
 * work on the server's primary thread. Session start times are kept in a map keyed by player UUID.
 * recordSessionStart must run when a player connects, or snapshots report no session start and
 * join or death replies are never delivered; clearSessionStart ends that window. The reply methods
 * go through onServerThread, so Bukkit player lookups and sends happen on the primary thread.
 * Admin status comes from the injected isAdmin function and underground detection from
 * isUnderground.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.localization.LocalizedMessageCatalog
import de.alralio.application.privatemessaging.PrivateChatDeliveryResult
import de.alralio.domain.player.KnownPlayer
import de.alralio.domain.player.MinecraftRole
import de.alralio.domain.player.MinecraftSkinModel
import de.alralio.domain.player.PlayerName
import de.alralio.domain.player.PlayerSnapshot
import de.alralio.domain.player.PlayerWeather
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.platform.bukkit.AlraLioBukkitPermission
import de.alralio.platform.bukkit.message.MinecraftMessageStyle
import kotlinx.coroutines.suspendCancellableCoroutine
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bukkit adapter for application-neutral platform reads and Minecraft-specific operations.
 */
public class BukkitGamePlatformBridge(
    private val plugin: JavaPlugin,
    private val diagnostics: DiagnosticsLoggerInterface,
    private val isAdmin: (UserId) -> Boolean,
    private val isUnderground: (Player) -> Boolean = { BukkitPlayerUnderground.of(it, false) },
) : BukkitBridgeInterface {
    // Texts come from the platform_messages bundle, loaded through this class's class loader, by
    // player locale; a null locale is used for the console.
    private val minecraftMessages = LocalizedMessageCatalog(
        resourcePrefix = "i18n/platform_messages",
        classLoader = this::class.java.classLoader,
    )

    // A concurrent map, so recording, clearing and snapshot reads may happen on different threads;
    // an entry exists only between recordSessionStart and clearSessionStart.
    private val sessionStartedAtEpochMillis = ConcurrentHashMap<UUID, Long>()

    /** Whether a sender may use reserved AlraLio commands. */
    public fun isAlraLioAdmin(sender: CommandSender): Boolean =
        when (sender) {
            is ConsoleCommandSender -> true
            is Player -> isAdmin(UserId(sender.uniqueId.toString()))
            else -> false
        }

    /** Stores a connected player session's start timestamp. */
    public fun recordSessionStart(playerId: UUID, atEpochMillis: Long): Unit {
        // A later call for the same player overwrites the earlier start. Any join reply still
        // bound to the old timestamp is then rejected, because sendJoinNotificationReply requires
        // an exact match.
        sessionStartedAtEpochMillis[playerId] = atEpochMillis
    }

    /** Removes and returns a player's stored session start. */
    public fun clearSessionStart(playerId: UUID): Long? = sessionStartedAtEpochMillis.remove(playerId)

    // Runs the action directly when already on the primary thread, with no tick of delay.
    // Otherwise it schedules the action with zero delay and suspends until the scheduler has run
    // it; an exception thrown by the action is rethrown to the caller.
    override suspend fun <T> onServerThread(action: () -> T): T {
        if (Bukkit.isPrimaryThread()) return action()
        return scheduleOnServerThread(delayTicks = 0, action = action)
    }

    // Always waits at least one tick, even on the primary thread, so the action runs on a later
    // tick than the current one.
    internal suspend fun <T> onNextTick(action: () -> T): T =
        scheduleOnServerThread(delayTicks = 1, action = action)

    private suspend fun <T> scheduleOnServerThread(delayTicks: Long, action: () -> T): T =
        suspendCancellableCoroutine { continuation ->
            val task = plugin.server.scheduler.runTaskLater(
                plugin,
                Runnable {
                    // runCatching captures either the value or the thrown exception, so resumeWith
                    // returns the value or rethrows in the suspended caller.
                    continuation.resumeWith(runCatching(action))
                },
                delayTicks,
            )
            // Cancelling the coroutine cancels the pending task, so an action that has not started
            // yet will not run.
            continuation.invokeOnCancellation { task.cancel() }
        }

    // online is forced to true because these players come from the online list; the result is
    // sorted by username.
    override fun onlinePlayers(): List<PlayerSnapshot> =
        Bukkit.getOnlinePlayers()
            .map { player -> snapshot(player).copy(online = true) }
            .sortedBy(PlayerSnapshot::username)

    // Unlike onlinePlayers, the list is not sorted and keeps Bukkit's order.
    override fun onlinePlayerNames(): List<PlayerName> =
        Bukkit.getOnlinePlayers().map { player ->
            PlayerName(
                id = UserId(player.uniqueId.toString()),
                username = player.name,
            )
        }

    override fun knownPlayers(): List<KnownPlayer> {
        // Indexes online players by UUID so that each offline record can be matched with its live
        // player.
        val onlinePlayers = Bukkit.getOnlinePlayers().associateBy(Player::getUniqueId)
        // Offline records with no stored name are dropped.
        return Bukkit.getOfflinePlayers().mapNotNull { player ->
            val username = player.name ?: return@mapNotNull null
            val online = onlinePlayers[player.uniqueId]
            // Skin data is only read for players who are online now.
            val snapshot = online?.let(::snapshot)
            // The live name is preferred over the stored one. Last seen is the larger of
            // lastPlayed and firstPlayed, so lastPlayed 0 with firstPlayed 1000 gives 1000.
            KnownPlayer(
                id = UserId(player.uniqueId.toString()),
                username = online?.name ?: username,
                lastSeenAtEpochMillis = maxOf(player.lastPlayed, player.firstPlayed),
                online = online != null,
                minecraftLocale = online?.locale,
                skinIdentifier = snapshot?.skinIdentifier,
                skinModel = snapshot?.skinModel,
            )
        }.sortedBy(KnownPlayer::username)
    }

    // Each player gets the chat prefix in their own locale; the console gets it through the null
    // locale.
    override fun broadcastChat(senderName: String, message: String): Unit {
        Bukkit.getOnlinePlayers().forEach { player ->
            player.sendMessage(
                MinecraftMessageStyle.chat(
                    prefix = minecraftMessages.text(player.locale, "format.chat"),
                    senderName = senderName,
                    message = message,
                ),
            )
        }
        plugin.server.consoleSender.sendMessage(
            MinecraftMessageStyle.chat(
                prefix = minecraftMessages.text(null, "format.chat"),
                senderName = senderName,
                message = message,
            ),
        )
    }

    override fun echoSentPrivateChat(senderUserId: UserId, recipientName: String, message: String): Unit {
        // A userId that is not a UUID, or a sender who is not online, silently skips the echo.
        val senderId = runCatching { UUID.fromString(senderUserId.value) }.getOrNull() ?: return
        val sender = Bukkit.getPlayer(senderId) ?: return
        sender.sendMessage(
            MinecraftMessageStyle.privateChat(
                prefix = minecraftMessages.text(sender.locale, "format.private"),
                senderName = minecraftMessages.text(sender.locale, "format.you"),
                recipientName = recipientName,
                message = message,
            ),
        )
    }

    // An unparsable id and an absent player both count as RECIPIENT_OFFLINE, so callers cannot
    // tell them apart.
    override fun sendPrivateChatToUser(
        senderName: String,
        recipientUserId: UserId,
        message: String,
    ): PrivateChatDeliveryResult {
        val targetId = runCatching { UUID.fromString(recipientUserId.value) }.getOrNull()
            ?: return PrivateChatDeliveryResult.RECIPIENT_OFFLINE
        val recipient = Bukkit.getPlayer(targetId) ?: return PrivateChatDeliveryResult.RECIPIENT_OFFLINE
        // Names are swapped relative to the echo: the recipient sees the sender's name as sender
        // and the localized "you" as recipient.
        recipient.sendMessage(
            MinecraftMessageStyle.privateChat(
                prefix = minecraftMessages.text(recipient.locale, "format.private"),
                senderName = senderName,
                recipientName = minecraftMessages.text(recipient.locale, "format.you"),
                message = message,
            ),
        )
        return PrivateChatDeliveryResult.DELIVERED
    }

    /** Sends a private join-now response while the recipient still has the matching online session. */
    public suspend fun sendJoinNotificationReply(
        target: UserId,
        sessionStartedAt: Long,
        senderName: String,
        joiningSoon: Boolean,
    ): Boolean = onServerThread {
        // Each false return means nothing was sent: the id does not parse, the player is offline,
        // or no session start is recorded.
        val targetId = runCatching { UUID.fromString(target.value) }.getOrNull() ?: return@onServerThread false
        val recipient = Bukkit.getPlayer(targetId) ?: return@onServerThread false
        // The session must be the exact one the notification was issued for, so a reconnect with a
        // new start discards the reply. For example, a start of 1,000,000 is accepted until the
        // clock reaches 1,599,999.
        val currentSession = sessionStartedAtEpochMillis[targetId] ?: return@onServerThread false
        // Replies are only delivered within ten minutes of the session start.
        if (currentSession != sessionStartedAt ||
            System.currentTimeMillis() >= sessionStartedAt + 600_000L
        ) return@onServerThread false

        val prefix = minecraftMessages.text(recipient.locale, "format.push_reply")
        // joiningSoon selects SUCCESS styling with the joining_soon text; otherwise WARNING
        // styling with the not_joining_soon text. Both fill the text with senderName.
        recipient.sendMessage(
            if (joiningSoon) {
                MinecraftMessageStyle.system(
                    prefix = prefix,
                    kind = MinecraftMessageStyle.Kind.SUCCESS,
                    message = minecraftMessages.text(
                        recipient.locale,
                        "push.reply.joining_soon",
                        senderName,
                    ),
                )
            } else {
                MinecraftMessageStyle.system(
                    prefix = prefix,
                    kind = MinecraftMessageStyle.Kind.WARNING,
                    message = minecraftMessages.text(
                        recipient.locale,
                        "push.reply.not_joining_soon",
                        senderName,
                    ),
                )
            },
        )
        // true only after the message was handed to the player.
        true
    }

    /** Sends a private death reply while the recipient's session still covers the death. */
    public suspend fun sendDeathNotificationReply(
        target: UserId,
        diedAt: Long,
        senderName: String,
        encourage: Boolean,
        phraseIndex: Int,
    ): Boolean = onServerThread {
        val targetId = runCatching { UUID.fromString(target.value) }.getOrNull() ?: return@onServerThread false
        val recipient = Bukkit.getPlayer(targetId) ?: return@onServerThread false
        // Unlike the join reply, any session that began at or before diedAt qualifies; a session
        // started after the death, such as after a reconnect, rejects it. For example, session 500
        // and death at 800 are accepted until 600,800.
        val currentSession = sessionStartedAtEpochMillis[targetId] ?: return@onServerThread false
        // Replies are only delivered within ten minutes of the death.
        if (currentSession > diedAt ||
            System.currentTimeMillis() >= diedAt + 600_000L
        ) return@onServerThread false

        // The key is built from encourage and phraseIndex, so encourage=false with phraseIndex 2
        // gives push.reply.death.tease.2; phraseIndex is not range-checked here.
        recipient.sendMessage(
            MinecraftMessageStyle.system(
                prefix = minecraftMessages.text(recipient.locale, "format.push_reply"),
                kind = MinecraftMessageStyle.Kind.SUCCESS,
                message = minecraftMessages.text(
                    recipient.locale,
                    "push.reply.death.${if (encourage) "encourage" else "tease"}.$phraseIndex",
                    senderName,
                ),
            ),
        )
        true
    }

    // Session start and weather are only read for online players; an offline player gets null and
    // a default PlayerWeather. underground is false offline without calling isUnderground.
    public fun snapshot(player: Player): PlayerSnapshot {
        val profile = player.playerProfile
        val textures = profile.textures
        // The skin model is converted by enum constant name, so the domain enum must contain every
        // Bukkit skin model name for valueOf to succeed.
        return PlayerSnapshot(
            id = UserId(player.uniqueId.toString()),
            username = player.name,
            online = player.isOnline,
            roles = roles(player),
            onlineSinceEpochMillis = player.takeIf(Player::isOnline)
                ?.let { sessionStartedAtEpochMillis[it.uniqueId] },
            skinIdentifier = MinecraftSkinIdentifier.from(textures.skin),
            skinModel = MinecraftSkinModel.valueOf(textures.skinModel.name),
            worldName = player.world.name,
            isSleeping = player.isSleeping,
            weather = player.takeIf(Player::isOnline)?.let(BukkitPlayerWeather::of)
                ?: PlayerWeather(),
            isUnderground = player.isOnline && isUnderground(player),
        )
    }

    // Every player gets PLAYER; the other roles are checked independently, so one player can hold
    // several, such as MODERATOR and ADMIN together.
    private fun roles(player: Player): Set<MinecraftRole> = buildSet {
        add(MinecraftRole.PLAYER)
        if (AlraLioBukkitPermission.MODERATOR.isGrantedTo(player)) add(MinecraftRole.MODERATOR)
        if (isAdmin(UserId(player.uniqueId.toString()))) add(MinecraftRole.ADMIN)
        if (AlraLioBukkitPermission.ADMIN_READ_ONLY.isGrantedTo(player)) add(MinecraftRole.ADMIN_READ_ONLY)
    }
}
