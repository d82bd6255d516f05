/*
 * Picks the server health provider: on a server named Paper it builds the Paper-specific provider
 * by reflection and records an INFO event, otherwise it returns the given fallback. The bridge
 * reads the server name on the server thread, and it is also passed to the Paper provider as its
 * suspending callback for taking snapshots. Failures are logged as WARN events through
 * recordUnavailable.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.ServerHealthInterface
import de.alralio.domain.health.JvmResourceUsage
import de.alralio.domain.health.ServerHealthSnapshot
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge
import org.bukkit.plugin.java.JavaPlugin

internal object PaperServerHealthProviderLoader {
    suspend fun load(
        plugin: JavaPlugin,
        bridge: BukkitGamePlatformBridge,
        fallback: ServerHealthInterface,
        measureResources: () -> JvmResourceUsage,
        diagnostics: DiagnosticsLoggerInterface,
    ): ServerHealthInterface {
        // load suspends until the bridge returns the name read on the server thread.
        val serverName = bridge.onServerThread { plugin.server.name }
        // Case is ignored, so "paper" also matches; any other name returns the fallback without
        // recording an event.
        if (!serverName.equals("Paper", ignoreCase = true)) return fallback
        // The Paper provider is resolved reflectively; any failure falls back to the generic provider.
        return try {
            val providerClass = Class.forName("de.alralio.platform.paper.PaperServerHealthProvider")
            // A one-parameter suspend lambda compiles to Function2, the argument plus a
            // Continuation, which is why the second parameter is looked up as Function2.
            val constructor = providerClass.getConstructor(
                JavaPlugin::class.java,
                kotlin.jvm.functions.Function2::class.java,
                kotlin.jvm.functions.Function0::class.java,
            )
            val onServerThread: suspend (() -> ServerHealthSnapshot) -> ServerHealthSnapshot = { action ->
                bridge.onServerThread(action)
            }
            // If the class does not implement ServerHealthInterface, this cast throws
            // ClassCastException and the last catch returns the fallback.
            val provider = constructor.newInstance(plugin, onServerThread, measureResources) as ServerHealthInterface
            diagnostics.record(
                DiagnosticEvent(
                    level = DiagnosticsLevel.INFO,
                    category = DiagnosticCategory.PLATFORM,
                    name = "paper_health_capability_enabled",
                    fields = mapOf("platform" to serverName),
                ),
            )
            provider
        } catch (exception: LinkageError) {
            diagnostics.recordUnavailable(serverName, exception)
            fallback
        } catch (exception: ReflectiveOperationException) {
            diagnostics.recordUnavailable(serverName, exception)
            fallback
        } catch (exception: ClassCastException) {
            diagnostics.recordUnavailable(serverName, exception)
            fallback
        }
    }

    /**
     * errorType is empty for exception classes that have no simple name.
     */
    private fun DiagnosticsLoggerInterface.recordUnavailable(serverName: String, exception: Throwable) {
        record(
            DiagnosticEvent(
                level = DiagnosticsLevel.WARN,
                category = DiagnosticCategory.PLATFORM,
                name = "paper_health_capability_unavailable",
                fields = mapOf("platform" to serverName, "errorType" to (exception::class.simpleName ?: "")),
                throwable = exception,
            ),
        )
    }
}
