/*
 * Enabling saves the default config, builds a runtime around this plugin and starts it with the
 * parsed configuration. A failed start disables the plugin instead. Only after a successful start
 * are the alralio and msg commands wired, the runtime's event listener registered and its
 * pairing map listener added.
 */
package de.alralio.plugin.bukkit

import de.alralio.plugin.bukkit.command.AlraLioCommand
import de.alralio.plugin.bukkit.command.PrivateMessageCommand
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitConfiguration
import de.alralio.plugin.bukkit.runtime.AlraLioBukkitRuntime
import org.bukkit.plugin.java.JavaPlugin
import java.nio.file.Path

class AlraLioBukkitPlugin : JavaPlugin() {
    private lateinit var runtime: AlraLioBukkitRuntime

    internal val installedJar: Path
        get() = file.toPath().toAbsolutePath().normalize()

    override fun onEnable() {
        saveDefaultConfig()
        runtime = AlraLioBukkitRuntime(this)
        // When start returns false, the plugin disables itself, which makes Bukkit call onDisable.
        // Runtime is already assigned by then, so stop still runs.
        if (!runtime.start(AlraLioBukkitConfiguration.from(config))) {
            server.pluginManager.disablePlugin(this)
            return
        }
        val command = checkNotNull(getCommand("alralio")) { "AlraLio command is missing from plugin.yml" }
        AlraLioCommand(runtime, description.version).also {
            command.setExecutor(it)
            command.tabCompleter = it
        }
        val privateMessageCommand = checkNotNull(getCommand("msg")) {
            "Message command is missing from plugin.yml"
        }
        PrivateMessageCommand(runtime).also {
            privateMessageCommand.setExecutor(it)
            privateMessageCommand.tabCompleter = it
        }
        server.pluginManager.registerEvents(runtime.eventListener(), this)
        runtime.registerPairingMapListener()
    }

    override fun onDisable() {
        // Skips stop when enabling failed before runtime was assigned.
        if (::runtime.isInitialized) {
            runtime.stop()
        }
    }
}
