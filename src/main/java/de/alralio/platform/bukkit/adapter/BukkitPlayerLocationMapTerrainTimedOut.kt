/*
 * Suspends until the first terrain turn finishes; if that deferred failed or was cancelled, the
 * same exception is rethrown here.
 */
package de.alralio.platform.bukkit.adapter

import kotlinx.coroutines.Deferred

/// Suspends until the first terrain turn has completed.
internal suspend fun terrainTimedOut(firstTurn: Deferred<Unit>) {
    firstTurn.await()
}
