/*
 * Supplies an always-empty path list to code that expects an asynchronous provider.
 */
package de.alralio.platform.bukkit.health

import java.nio.file.Path

internal class EmptyPathListProvider : suspend () -> List<Path> {
    override suspend fun invoke(): List<Path> = emptyList()
}
