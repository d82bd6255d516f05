/*
 * Counts map renders per world in one-second buckets and reports them as a per-minute rate. record
 * adds to the newest bucket and perMinute averages over a trailing window. Both methods share the
 * bucket map under the instance lock, and both drop buckets older than 180 seconds first, so
 * windows longer than that see only three minutes of data.
 */
package de.alralio.platform.bukkit.adapter

import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.math.min

internal class MapRenderMetrics(private val now: () -> Long = System::nanoTime) {
    private val started = now()
    private val buckets = LinkedHashMap<UUID, ArrayDeque<Bucket>>()

    @Synchronized
    fun record(world: UUID, count: Int) {
        val second = now() / 1_000_000_000L
        val values = buckets.getOrPut(world, ::ArrayDeque)
        prune(values, second)
        val current = values.lastOrNull()
        // Buckets are immutable, so a second record in the same second replaces the last bucket
        // with the summed count.
        if (current?.second == second) {
            values.removeLast()
            values.addLast(Bucket(second, current.count + count))
        } else values.addLast(Bucket(second, count))
    }

    @Synchronized
    fun perMinute(world: UUID, seconds: Int): Double? {
        val elapsed = (now() - started) / 1_000_000_000.0
        // No rate is given in the first 30 seconds after construction; a world with no records
        // then gives 0.0.
        if (elapsed < 30.0) return null
        val current = now() / 1_000_000_000L
        val values = buckets[world] ?: return 0.0
        prune(values, current)
        // The divisor is the window, or the uptime if that is shorter: 120 renders, a 60 s window
        // and 45 s uptime give 120 * 60 / 45 = 160.
        return values.filter { it.second > current - seconds }
            .sumOf { it.count } * 60.0 / min(elapsed, seconds.toDouble())
    }

    private data class Bucket(val second: Long, val count: Int)

    // Drops buckets older than three minutes.
    private fun prune(values: ArrayDeque<Bucket>, current: Long) {
        while (values.firstOrNull()?.let { it.second <= current - 180L } == true) {
            values.removeFirst()
        }
    }
}
