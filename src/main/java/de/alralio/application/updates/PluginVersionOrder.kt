/*
 * Decides whether one version string is strictly newer than another, following semantic-version
 * precedence rules.
 */
package de.alralio.application.updates

import java.math.BigInteger

object PluginVersionOrder {
    /**
     * Groups 1 to 4 hold major, minor, patch and prerelease; build metadata is left uncaptured and
     * never affects order.
     */
    private val pattern = Regex(
        "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?$",
    )

    fun isUpgrade(previous: String, current: String): Boolean {
        // If either string fails the pattern, the result is false.
        val old = pattern.matchEntire(previous) ?: return false
        val next = pattern.matchEntire(current) ?: return false
        for (index in 1..3) {
            // BigInteger keeps huge components from overflowing.
            val comparison = next.groupValues[index].toBigInteger().compareTo(old.groupValues[index].toBigInteger())
            if (comparison != 0) return comparison > 0
        }
        val oldPrerelease = old.groupValues[4]
        val nextPrerelease = next.groupValues[4]
        if (oldPrerelease == nextPrerelease) return false
        // A release outranks its own prereleases, so 1.0.0-rc.1 to 1.0.0 is true.
        if (nextPrerelease.isEmpty()) return true
        if (oldPrerelease.isEmpty()) return false
        val oldIdentifiers = oldPrerelease.split('.')
        val nextIdentifiers = nextPrerelease.split('.')
        for ((left, right) in nextIdentifiers.zip(oldIdentifiers)) {
            val leftNumber = left.toBigIntegerOrNull()
            val rightNumber = right.toBigIntegerOrNull()
            val comparison = when {
                leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
                // Numeric identifiers rank below alphanumeric ones.
                leftNumber != null -> -1
                rightNumber != null -> 1
                else -> left.compareTo(right)
            }
            if (comparison != 0) return comparison > 0
        }
        // When all shared identifiers are equal, the longer list wins, so alpha to alpha.1 is
        // true.
        return nextIdentifiers.size > oldIdentifiers.size
    }
}
