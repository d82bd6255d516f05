/*
 * Orders storage entries by bytes, largest first. Swapping the arguments gives descending order,
 * and equal sizes compare as 0.
 */
package de.alralio.platform.bukkit.health

import de.alralio.domain.health.ServerStorageUsage

import kotlin.comparisons.compareValues

class EntryBytesDescendingComparator : Comparator<ServerStorageUsage.Entry> {
    override fun compare(a: ServerStorageUsage.Entry, b: ServerStorageUsage.Entry): Int = compareValues(b.bytes, a.bytes)
}
