/*
 * Supplies an always-empty name-to-path map to code that expects an asynchronous provider.
 */
package de.alralio.platform.bukkit.health

import java.nio.file.Path

internal class EmptyPathMapProvider : suspend () -> Map<String, Path> {
    override suspend fun invoke(): Map<String, Path> = emptyMap()
}
