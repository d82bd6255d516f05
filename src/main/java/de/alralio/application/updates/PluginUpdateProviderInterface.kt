/*
 * Suspending update operations: status, check, download and restart each return the resulting
 * status, and history pages by cursor.
 */
package de.alralio.application.updates

interface PluginUpdateProviderInterface {
    suspend fun status(): PluginUpdateStatus

    suspend fun check(): PluginUpdateStatus

    suspend fun download(): PluginUpdateStatus

    suspend fun restart(): PluginUpdateStatus

    suspend fun history(cursor: String?): PluginReleaseHistoryPage
}
