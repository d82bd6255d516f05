/*
 * Builds one instance of each command action from a shared plugin, coroutine scope and set of
 * providers, and subcommands reach them through this single object, for example
 * runtime.commandActions.role. Components, configuration and diagnostics are passed as functions,
 * not values, so each action reads their current state when it runs and sees a runtime that
 * becomes ready after construction. Only the pairing actions get the configuration provider.
 */
package de.alralio.plugin.bukkit.command

import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.plugin.bukkit.pairing.PairingMapDelivery
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitConfiguration
import de.alralio.plugin.bukkit.runtime.AlraLioRuntimeComponents
import kotlinx.coroutines.CoroutineScope
import org.bukkit.plugin.java.JavaPlugin

internal class RuntimeCommandActions(
    plugin: JavaPlugin,
    scope: CoroutineScope,
    components: () -> AlraLioRuntimeComponents?,
    configuration: () -> AlraLioBukkitConfiguration?,
    diagnostics: () -> DiagnosticsLoggerInterface?,
    pairingMapDelivery: PairingMapDelivery,
) {
    /**
     * The pairing action is the only one that gets the map delivery.
     */
    val pair =
        PairCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            configurationProvider = configuration,
            diagnosticsProvider = diagnostics,
            pairingMapDelivery = pairingMapDelivery,
        )
    val pairManually =
        PairManuallyCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            configurationProvider = configuration,
            diagnosticsProvider = diagnostics,
        )
    val pairApproval =
        PairApprovalCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            diagnosticsProvider = diagnostics,
        )
    /**
     * Revoke and role are built with positional arguments, so their constructors must keep the
     * parameter order plugin, scope, components, diagnostics.
     */
    val revoke = RevokeCommandAction(plugin, scope, components, diagnostics)
    val role = RoleCommandAction(plugin, scope, components, diagnostics)
    val ban =
        BanCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            diagnosticsProvider = diagnostics,
        )
    val message =
        MessageCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            diagnosticsProvider = diagnostics,
        )
    val notify =
        NotifyCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            diagnosticsProvider = diagnostics,
        )
    val block =
        BlockCommandAction(
            plugin = plugin,
            scope = scope,
            componentsProvider = components,
            diagnosticsProvider = diagnostics,
        )
}
