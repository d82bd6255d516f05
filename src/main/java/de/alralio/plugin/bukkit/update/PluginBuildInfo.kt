/*
 * Reads build metadata from a bundled JSON resource and falls back to a version-only record when
 * that resource is absent or unreadable.
 */
package de.alralio.plugin.bukkit.update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal data class PluginBuildInfo(
    val version: String,
    val commitHash: String? = null,
) {
    companion object {
        fun load(classLoader: ClassLoader, fallbackVersion: String): PluginBuildInfo {
            // A missing resource, malformed JSON or an absent version field all become null, which
            // leaves commitHash unset in the fallback.
            val metadata = runCatching {
                classLoader.getResourceAsStream("alralio-build.json")?.bufferedReader()?.use { input ->
                    Json.decodeFromString<PluginBuildInfo>(input.readText())
                }
            }.getOrNull()
            return metadata ?: PluginBuildInfo(fallbackVersion)
        }
    }
}
