/*
 * Caps how much map sampling one tick may do. It pulls keys lazily from an iterator, so keys that
 * are never reached are never sampled. Three limits apply: the number of keys probed, the number
 * of non-null samples, and the wall time since the call began.
 */
package de.alralio.platform.bukkit.adapter

// Upper bound on candidates probed per tick.
private const val MAX_PROBES_PER_TICK = 512

// Upper bound on non-null samples taken per tick.
private const val MAX_SAMPLES_PER_TICK = 2

// Time budget per tick, in nanoseconds.
private const val TICK_BUDGET_NANOS = 750_000L

/**
 * Pulls candidates from [candidates] until [maxSamples] (capped at `MAX_SAMPLES_PER_TICK`) non-null
 * samples were taken, `MAX_PROBES_PER_TICK` candidates were probed or `TICK_BUDGET_NANOS` elapsed.
 * Every probed key is returned with its sample, null samples included; unscanned candidates are
 * never computed.
 */
fun <Key, Sample> sampleMapTick(
    candidates: Iterator<Key>,
    maxSamples: Int,
    nanoTime: () -> Long = System::nanoTime,
    sample: (Key) -> Sample,
): List<Pair<Key, Sample>> {
    // The clock is read once at the start; every later reading is compared against this value.
    val start = nanoTime()
    // The requested cap is clamped to at most 2. For example, `maxSamples` 5 gives 2, and 1 gives
    // 1. A cap of 0 or below stops the loop before any probe and returns an empty list.
    val cap = minOf(maxSamples, MAX_SAMPLES_PER_TICK)
    val out = ArrayList<Pair<Key, Sample>>()
    var samples = 0
    // Every limit is checked before a key is pulled. A single slow `sample` call can therefore
    // push the tick past its time budget before the check after it stops the loop.
    while (candidates.hasNext() && out.size < MAX_PROBES_PER_TICK && samples < cap) {
        val key = candidates.next()
        val value = sample(key)
        out += key to value
        // Null results are still recorded and count toward the probe limit. They do not count
        // toward the sample cap.
        if (value != null) samples++
        if (nanoTime() - start >= TICK_BUDGET_NANOS) break
    }
    return out
}
