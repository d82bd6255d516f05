/*
 * Records a server health sample every minute into a service while a storage monitor runs beside
 * it. create takes the first sample and builds the service, which reads the monitor's latest value
 * when it needs it. start then drives the loop, and cancelling its Job also stops the monitor,
 * which runs as a child coroutine.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.ServerHealthInterface
import de.alralio.application.server.ServerHealthService
import de.alralio.platform.bukkit.health.ServerStorageMonitor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ServerHealthSampler private constructor(
    private val provider: ServerHealthInterface,
    internal val service: ServerHealthService,
    private val storageMonitor: ServerStorageMonitor,
) {
    internal suspend fun awaitAlraLioDataBytes(): Long =
        storageMonitor.awaitAlraLioDataBytes()

    fun start(scope: CoroutineScope): Job = scope.launch {
        launch { storageMonitor.run() }
        while (isActive) {
            // The wait comes before sampling, so the first periodic sample lands 60 seconds after
            // start; create already supplied the initial one.
            delay(60_000L)
            try {
                service.recordSample(provider.health())
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that the loop ends instead of being swallowed by the
                // general catch below.
                throw exception
            } catch (exception: Exception) {
                // A failed sample is skipped; the next one is taken after the delay.
            }
        }
    }

    companion object {
        internal suspend fun create(
            provider: ServerHealthInterface,
            storageMonitor: ServerStorageMonitor,
        ): ServerHealthSampler {
            val service = ServerHealthService(
                initialSnapshot = provider.health(),
                storageUsage = { storageMonitor.latest },
            )
            return ServerHealthSampler(provider, service, storageMonitor)
        }
    }
}
