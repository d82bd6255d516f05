/*
 * Supplies a PushQuotaStatus snapshot through a suspending call.
 */
package de.alralio.application.notifications

/**
 * Reads the current quota for push delivery.
 */
interface PushQuotaStatusProviderInterface {
    suspend fun status(): PushQuotaStatus
}
