package de.alralio.application.notifications

import de.alralio.application.push.PushNotificationKind

/** Provides push delivery counters per notification kind. */
interface PushUsageRepositoryInterface {
    /** Returns the counters for the quota window that resets at [quotaResetsAtEpochMillis]. */
    suspend fun deliveries(quotaResetsAtEpochMillis: Long): Map<PushNotificationKind, Int>
}
