/*
 * Defers the snapshot's colors call into a suspendable task.
 */
package de.alralio.platform.bukkit.adapter

private class SnapshotColorsTask(private val snapshot: BukkitPlayerLocationMap.Snapshot) {
    suspend operator fun invoke(): IntArray = snapshot.colors()
}
