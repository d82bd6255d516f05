/*
 * Tells whether a storage measurement includes a AlraLio data entry, that is, whether it is
 * non-null.
 */
package de.alralio.platform.bukkit.health

import de.alralio.domain.health.ServerStorageUsage

internal class AlraLioDataPresenceCheck : suspend (ServerStorageUsage) -> Boolean {
    override suspend fun invoke(usage: ServerStorageUsage): Boolean = usage.alraLioData != null
}
