/*
 * Binds a context and deadline so the storage budget check fits a no-argument callback.
 */
package de.alralio.platform.bukkit.health

import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class MeasureBudgetCheck(
    private val context: CoroutineContext,
    private val deadline: Long,
) : () -> Unit {
    override fun invoke() {
        // The same check as the one ServerStorageMonitor.measure runs for every entry.
        context.ensureActive()
        if (System.nanoTime() - deadline >= 0) throw IOException("Storage scan budget exhausted")
    }
}
