/*
 * Lists every schema migration in the order they must apply. The runner uses this list by default.
 */
package de.alralio.persistence.migration

internal object SqliteMigrations {
    /**
     * The runner's constructor requires the entry at position i to report version i + 1. A new
     * migration therefore has to be appended at the end with the next number. Removing an entry,
     * reordering entries or skipping a number makes the runner throw as soon as it is created.
     * With the 53 entries shown, the runner's latestVersion is 53. Entries are never re-run once
     * the stored version passes them, so changing an existing migration does not affect databases
     * that already applied it; a change has to be made as a new entry.
     */
    val all: List<SqliteMigration> =
        listOf(
            V001InitialSchema,
            V002DeviceRevocation,
            V003ServerEvents,
            V004DeviceRoles,
            V005PushEncryption,
            V006PushTargets,
            V007PushOutbox,
            V008PushRetryState,
            V009UserRoles,
            V010NotificationPreferences,
            V011UniquePushTargets,
            V012PrivateMessages,
            V013GlobalChatOnly,
            V014RemoveServerReloadedPush,
            V015AddChatSenderUsername,
            V016AddChatOrigin,
            V017AddPrivateMessagePreference,
            V018AddCustomAlertPreference,
            V019RelaxPushOutboxSourceCheck,
            V020PlayerPermissionAssignments,
            V021ManualPairingApproval,
            V022KnownPlayerLocale,
            V023FavoritePlayers,
            V024DailyMetricRollups,
            V025KnownPlayerSkin,
            V026ServerProfileOverrides,
            V027PluginVersionState,
            V028HighlightEventIndex,
            V029PresenceHistoryIndex,
            V030FirstJoinNotificationPreference,
            V031MobKillCounters,
            V032OfflineAlerts,
            V033DeviceEnrollment,
            V034DeviceHistoryVisibility,
            V035PrivateMessageOrigin,
            V036SubscriptionProvider,
            V037PvpKills,
            V038PrivateMessageIdempotency,
            V039JoinNotificationReplies,
            V040DeathNotificationReplies,
            V041ProPurchaseAnnouncements,
            V042PushDeliveryUsage,
            V043NotificationSettingsCleanup,
            V044BlockActivity,
            V045PushProviders,
            V046UserMessageKeys,
            V047BlockActivityIntervals,
            V048ServerEventAudience,
            V049UserMessageKeyVersions,
            V050DropUnusedMessageKeyColumns,
            V051BillingAttempts,
            V052PlayerBans,
            V053PlayerBlocks,
        )
}
