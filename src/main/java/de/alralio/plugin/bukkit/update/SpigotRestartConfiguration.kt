/*
 * Finds the server's configured restart script and checks whether it can be used.
 * fromServerDirectory reads the setting from Paper's global config first and falls back to
 * spigot.yml. The constructor resolves that setting against the server directory. isAvailable then
 * probes the resulting file.
 */
package de.alralio.plugin.bukkit.update

import java.nio.file.Files
import java.nio.file.Path
import org.bukkit.configuration.file.YamlConfiguration

internal class SpigotRestartConfiguration(
    restartScript: String?,
    workingDirectory: Path
) {
    /**
     * Null when nothing is configured, the value is blank, or the path is invalid. A relative
     * value such as restart.sh becomes workingDirectory/restart.sh.
     */
    private val scriptPath: Path? = runCatching {
        restartScript?.trim()?.takeIf(String::isNotEmpty)?.let { configured ->
            val path = Path.of(configured)
            if (path.isAbsolute) path else workingDirectory.resolve(path)
        }?.normalize()
    }.getOrNull()

    fun isAvailable(): Boolean = runCatching {
        val path = scriptPath ?: return@runCatching false
        // A missing, unreadable or empty file, or any I/O error, counts as unavailable.
        Files.isRegularFile(path) && Files.isReadable(path) && Files.size(path) > 0
    }.getOrDefault(false)

    companion object {
        fun fromServerDirectory(workingDirectory: Path): SpigotRestartConfiguration {
            val paperConfiguration = workingDirectory.resolve("config/paper-global.yml")
            val spigotConfiguration = workingDirectory.resolve("spigot.yml")
            val configured = runCatching {
                val paper = YamlConfiguration.loadConfiguration(paperConfiguration.toFile())
                // Paper's key wins whenever it is present, even if its value is empty.
                if (paper.contains("watchdog.restart-script")) {
                    paper.getString("watchdog.restart-script")
                } else {
                    YamlConfiguration.loadConfiguration(spigotConfiguration.toFile())
                        .getString("settings.restart-script")
                }
            }.getOrNull()
            return SpigotRestartConfiguration(configured, workingDirectory)
        }
    }
}
