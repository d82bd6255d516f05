/*
 * Binds a context and deadline so the storage budget check fits a no-argument callback.
 */
package de.alralio.platform.bukkit.health

import kotlin.coroutines.CoroutineContext

internal class MeasureBudgetCheck(
    private val context: CoroutineContext,
    private val deadline: Long,
) : () -> Unit {
    override fun invoke() {
        ServerStorageMonitor.measureCheckBudget(context, deadline)
    }
}
