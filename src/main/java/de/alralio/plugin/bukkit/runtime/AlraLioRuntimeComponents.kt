/*
 * Bundles the plugin's long-lived runtime objects into one read-only holder so they can be handed
 * around as a single value: security and pairing services, chat and messaging, alerts, metrics
 * capture and sweepers, SQLite repositories, Bukkit adapters and update handling. It has no
 * behaviour of its own. Each property is a `val` fixed at construction, so callers reach shared
 * instances through it instead of creating their own.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.blocking.PlayerBlockService
import de.alralio.application.chat.ChatApplicationService
import de.alralio.application.notifications.CustomAlertSendService
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.application.privatemessaging.PrivateMessageSendService
import de.alralio.application.privatemessaging.keys.UserMessageKeyService
import de.alralio.application.security.bans.PlayerBanService
import de.alralio.application.security.devices.DeviceRevocationService
import de.alralio.application.security.devices.DeviceRoleService
import de.alralio.application.security.pairing.PairingService
import de.alralio.application.security.permissions.PlayerPermissionService
import de.alralio.application.server.events.ServerEventIngestionService
import de.alralio.application.server.metrics.BlockActivityCapture
import de.alralio.application.server.metrics.MobKillCapture
import de.alralio.application.subscriptions.ProPurchaseAnnouncementService
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.bootstrap.AlraLioPluginLifecycle
import de.alralio.identity.tls.ServerIdentity
import de.alralio.persistence.notifications.SqliteOfflineAlertSync
import de.alralio.persistence.notifications.SqlitePushOutboxRepository
import de.alralio.persistence.security.SqliteDeviceRepository
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import de.alralio.platform.bukkit.adapter.BukkitPlatformAdapter
import de.alralio.platform.bukkit.adapter.BukkitPlayerPermissionAttachments
import de.alralio.platform.bukkit.adapter.BukkitProPurchaseAnnouncer
import de.alralio.plugin.bukkit.update.PluginUpdateManager
import java.nio.file.Path

/**
 * Being a data class, it gets generated `equals`, `hashCode`, `toString`, `copy` and positional
 * `componentN` functions over every constructor property. Inserting or reordering a parameter
 * therefore shifts any destructuring that callers do. `copy` replaces only the named properties
 * and passes the rest over by reference, so the old and new holders share the same service
 * objects. `recordPluginVersion` is a suspend function type, so it can only be invoked from a
 * coroutine or another suspend function. Function values use reference equality, so holders built
 * with separately created lambdas compare unequal.
 */
data class AlraLioRuntimeComponents(
    val identity: ServerIdentity,
    val notificationPlayerDirectory: KnownPlayerDirectoryInterface,
    val pairingService: PairingService,
    val deviceRevocationService: DeviceRevocationService,
    val deviceRoleService: DeviceRoleService,
    val playerBanService: PlayerBanService,
    val playerPermissionService: PlayerPermissionService,
    val playerPermissionAttachments: BukkitPlayerPermissionAttachments,
    val deviceRepository: SqliteDeviceRepository,
    val sessions: TransportSessionRegistry,
    val chatService: ChatApplicationService,
    val privateMessageSendService: PrivateMessageSendService,
    val messageKeyService: UserMessageKeyService,
    val customAlertSendService: CustomAlertSendService,
    val playerBlockService: PlayerBlockService,
    val bridge: BukkitGamePlatformBridge,
    val serverEventService: ServerEventIngestionService,
    val lifecycle: AlraLioPluginLifecycle,
    val securityAttemptSweeper: SecurityAttemptSweeper,
    val mobKillCapture: MobKillCapture,
    val blockActivityCapture: BlockActivityCapture,
    val dailyRollupSweeper: DailyRollupSweeper,
    val serverHealthSampler: ServerHealthSampler,
    val dataDirectory: Path,
    val pushOutboxRepository: SqlitePushOutboxRepository,
    val offlineAlertSync: SqliteOfflineAlertSync,
    val platformAdapter: BukkitPlatformAdapter,
    val serverPlatformName: String,
    val pluginUpdateManager: PluginUpdateManager,
    val recordPluginVersion: suspend () -> Unit,
    val proPurchaseAnnouncements: ProPurchaseAnnouncementService,
    val proPurchaseAnnouncer: BukkitProPurchaseAnnouncer,
)
