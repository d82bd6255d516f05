/*
 * Holds the Jobs of the five periodic runtime tasks so they can be started together from the
 * runtime components and stopped together. Each Job comes from its component's start call on the
 * shared scope.
 */
package de.alralio.plugin.bukkit.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RuntimeBackgroundJobs(
    val securityAttemptSweep: Job,
    val mobKillFlush: Job,
    val blockActivityFlush: Job,
    val dailyRollupSweep: Job,
    val serverHealthSampler: Job,
) {
    /**
     * Job.cancel only requests cancellation and does not wait for the loops to finish.
     */
    fun cancel() {
        securityAttemptSweep.cancel()
        dailyRollupSweep.cancel()
        mobKillFlush.cancel()
        blockActivityFlush.cancel()
        serverHealthSampler.cancel()
    }

    companion object {
        fun start(components: AlraLioRuntimeComponents, scope: CoroutineScope): RuntimeBackgroundJobs = RuntimeBackgroundJobs(
            securityAttemptSweep = components.securityAttemptSweeper.start(scope),
            mobKillFlush = components.mobKillCapture.start(scope),
            blockActivityFlush = components.blockActivityCapture.start(scope),
            dailyRollupSweep = components.dailyRollupSweeper.start(scope),
            serverHealthSampler = components.serverHealthSampler.start(scope),
        )
    }
}
