/*
 * Builds a SQLite-backed storage layer from one database file in the given data directory, shared
 * by a fixed set of repositories exposed as public properties. Constructing the class only creates
 * and wires these objects. The suspending initialize must then be awaited: it prepares the
 * database first and then runs startup work on the device, ban and chat repositories, in that
 * order. Every repository holds the same database instance, so all reads and writes go to one
 * file.
 */
package de.alralio.bootstrap

import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.persistence.SqliteDatabase
import de.alralio.persistence.blocking.SqlitePlayerBlocksRepository
import de.alralio.persistence.events.SqlitePvpKillRepository
import de.alralio.persistence.events.SqliteServerEventRepository
import de.alralio.persistence.favorites.SqliteFavoritePlayersRepository
import de.alralio.persistence.messaging.SqliteChatRepository
import de.alralio.persistence.messaging.SqlitePrivateMessageRecipientDirectory
import de.alralio.persistence.messaging.SqlitePrivateMessageRepository
import de.alralio.persistence.messaging.SqliteUserMessageKeyRepository
import de.alralio.persistence.metrics.SqliteBlockActivityRepository
import de.alralio.persistence.metrics.SqliteDailyMetricRollupRepository
import de.alralio.persistence.metrics.SqliteMobKillRepository
import de.alralio.persistence.notifications.SqliteCustomAlertRepository
import de.alralio.persistence.notifications.SqliteDeathNotificationReplyRepository
import de.alralio.persistence.notifications.SqliteJoinNotificationReplyRepository
import de.alralio.persistence.notifications.SqliteKnownPlayerRepository
import de.alralio.persistence.notifications.SqliteOfflineAlertSync
import de.alralio.persistence.notifications.SqlitePushNotificationPreferencesRepository
import de.alralio.persistence.notifications.SqlitePushOutboxRepository
import de.alralio.persistence.notifications.SqlitePushUsageRepository
import de.alralio.persistence.security.SqliteDeviceEnrollmentRepository
import de.alralio.persistence.security.SqliteDeviceRepository
import de.alralio.persistence.security.SqlitePairingRepository
import de.alralio.persistence.security.SqlitePlayerBanRepository
import de.alralio.persistence.security.SqlitePlayerPermissionRepository
import de.alralio.persistence.security.SqliteUserRoleRepository
import de.alralio.persistence.server.SqliteServerProfileRepository
import de.alralio.persistence.subscriptions.SqliteBillingAttemptOutbox
import de.alralio.persistence.subscriptions.SqliteProPurchaseAnnouncementRepository
import de.alralio.persistence.subscriptions.SqliteSubscriptionAttributionRepository
import de.alralio.persistence.updates.SqlitePluginVersionRepository
import java.nio.file.Path

/**
 * Both constructor parameters are plain parameters, not properties. dataDirectory is used only to
 * place the database file, and diagnostics is passed on only to the database and to customAlerts.
 */
class AlraLioStorage(
    dataDirectory: Path,
    diagnostics: DiagnosticsLoggerInterface,
) {
    /**
     * Kotlin initializes properties in declaration order, so this database exists before any
     * repository below receives it. For example, a dataDirectory of /srv/data resolves to
     * /srv/data/alralio.sqlite.
     */
    private val database = SqliteDatabase(dataDirectory.resolve(DATABASE_FILE_NAME), diagnostics)

    /**
     * Each repository gets the same database object, so moving a repository above the database
     * property would hand it an uninitialized (null) reference.
     */
    val pairing = SqlitePairingRepository(database)
    val devices = SqliteDeviceRepository(database)
    val deviceEnrollments = SqliteDeviceEnrollmentRepository(database)
    val userRoles = SqliteUserRoleRepository(database)
    val playerPermissions = SqlitePlayerPermissionRepository(database)
    val playerBans = SqlitePlayerBanRepository(database)
    val knownPlayers = SqliteKnownPlayerRepository(database)
    val favoritePlayers = SqliteFavoritePlayersRepository(database)
    val playerBlocks = SqlitePlayerBlocksRepository(database)
    val serverProfile = SqliteServerProfileRepository(database)
    val chat = SqliteChatRepository(database)
    val privateMessages = SqlitePrivateMessageRepository(database)
    val privateMessageRecipients = SqlitePrivateMessageRecipientDirectory(database)
    val userMessageKeys = SqliteUserMessageKeyRepository(database)
    val serverEvents = SqliteServerEventRepository(database)
    val pvpKills = SqlitePvpKillRepository(database)
    val blockActivity = SqliteBlockActivityRepository(database)
    val mobKills = SqliteMobKillRepository(database)
    val dailyMetricRollups = SqliteDailyMetricRollupRepository(database)
    val notificationPreferences = SqlitePushNotificationPreferencesRepository(database)
    val pushOutbox = SqlitePushOutboxRepository(database)
    val pushUsage = SqlitePushUsageRepository(database)
    /**
     * customAlerts is the only repository that also receives the diagnostics logger. It is passed
     * by name, like the database argument.
     */
    val customAlerts = SqliteCustomAlertRepository(database = database, diagnostics = diagnostics)
    val offlineAlertSync = SqliteOfflineAlertSync(database)
    val joinNotificationReplies = SqliteJoinNotificationReplyRepository(database)
    val deathNotificationReplies = SqliteDeathNotificationReplyRepository(database)
    val billingAttempts = SqliteBillingAttemptOutbox(database)
    val subscriptionAttributions = SqliteSubscriptionAttributionRepository(database)
    val proPurchaseAnnouncements = SqliteProPurchaseAnnouncementRepository(database)
    val pluginVersions = SqlitePluginVersionRepository(database)

    /**
     * Runs its steps one after another in the caller's coroutine. An exception from any step
     * propagates to the caller and skips the steps after it.
     */
    suspend fun initialize() {
        // The database setup runs before the repository calls below, because those calls work
        // through this same database.
        database.initialize()
        // These three calls run only after the database step has returned. Reordering them ahead
        // of it would run them against an unprepared database.
        devices.loadExisting()
        playerBans.loadActive()
        // The chat call comes last, so a failure in the device or ban step means it never runs.
        chat.pruneExpired()
    }

    private companion object {
        /**
         * This is a relative file name, resolved against the data directory when the database
         * property is created.
         */
        const val DATABASE_FILE_NAME = "alralio.sqlite"
    }
}
