/*
 * Validates and orders versions shaped major.minor.patch with an optional -beta.N suffix,
 * comparing numbers by value as BigInteger, so 01.2.3 equals 1.2.3.
 */
package de.alralio.centralapi.releases

import java.math.BigInteger

public object PluginReleaseVersion : Comparator<String> {
    private val pattern: Regex = Regex("([0-9]+)\\.([0-9]+)\\.([0-9]+)(?:-beta\\.([1-9][0-9]*))?")

    public fun isValid(value: String): Boolean = value.length <= 128 && pattern.matches(value)

    public fun isBeta(value: String): Boolean = isValid(value) && value.contains("-beta.")

    override fun compare(left: String, right: String): Int {
        // matchEntire returns null for input that does not match, so requireNotNull throws
        // IllegalArgumentException.
        val leftParts = requireNotNull(pattern.matchEntire(left)).groupValues
        val rightParts = requireNotNull(pattern.matchEntire(right)).groupValues

        for (index in 1..3) {
            val comparison = BigInteger(leftParts[index]).compareTo(BigInteger(rightParts[index]))
            if (comparison != 0) return comparison
        }

        // An absent beta group is an empty string, which gives null.
        val leftBeta = leftParts[4].toBigIntegerOrNull()
        val rightBeta = rightParts[4].toBigIntegerOrNull()
        return when {
            leftBeta == rightBeta -> 0
            // A beta sorts before its release, so 1.2.0-beta.3 < 1.2.0.
            leftBeta == null -> 1
            rightBeta == null -> -1
            else -> leftBeta.compareTo(rightBeta)
        }
    }
}
