/*
 * Keeps a bounded, synchronized queue of the most recent performance samples and drops the oldest
 * one once the queue is full.
 */
package de.alralio.application.server

import de.alralio.domain.health.ServerPerformanceSample

class ServerHealthHistory(
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    private val samples = ArrayDeque<ServerPerformanceSample>(capacity)

    init {
        require(capacity > 0) { "capacity must be positive" }
    }

    @Synchronized
    fun record(sample: ServerPerformanceSample) {
        // Evicting before adding keeps the size at or below capacity; with a capacity of 1440,
        // recording the 1441st sample removes the first.
        if (samples.size == capacity) samples.removeFirst()
        samples.addLast(sample)
    }

    @Synchronized
    fun samples(): List<ServerPerformanceSample> = samples.toList()

    companion object {
        const val DEFAULT_CAPACITY = 1_440
    }
}
