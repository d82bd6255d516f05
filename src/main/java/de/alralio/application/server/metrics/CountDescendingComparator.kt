/*
 * Orders player counts from largest to smallest by swapping the arguments passed to compareValues.
 */
package de.alralio.application.server.metrics

import kotlin.comparisons.compareValues

class CountDescendingComparator : Comparator<PlayerCount> {
    override fun compare(a: PlayerCount, b: PlayerCount): Int = compareValues(b.count, a.count)
}
