/*
 * Decides whether a player counts as underground from sky light, depth and the natural share of
 * blocks overhead, with the previous result selecting looser exit limits.
 */
package de.alralio.domain.player

/**
 * Separate enter and exit thresholds keep the state from flapping near a cave entrance.
 */
public object PlayerUnderground {
    public const val ENTER_DEPTH: Int = 10
    public const val EXIT_DEPTH: Int = 6
    public const val EXIT_SKY_LIGHT: Int = 4
    public const val SOLID_BLOCKS_TO_CHECK: Int = 12
    public const val MINIMUM_SOLID_BLOCKS: Int = 3

    private const val ENTER_NATURAL_PERCENT = 60
    private const val EXIT_NATURAL_PERCENT = 40

    public fun resolve(
        hasSky: Boolean,
        skyLight: Int,
        depthBelowSurface: Int,
        naturalSolidBlocksAbove: Int,
        solidBlocksAbove: Int,
        wasUnderground: Boolean,
    ): Boolean {
        // This guard also prevents division by zero in the percentage below.
        if (!hasSky || solidBlocksAbove < MINIMUM_SOLID_BLOCKS) return false
        // Integer percent: 2 natural of 3 solid gives 66, enough to enter.
        val naturalPercent = naturalSolidBlocksAbove * 100 / solidBlocksAbove
        return if (wasUnderground) {
            skyLight <= EXIT_SKY_LIGHT && depthBelowSurface >= EXIT_DEPTH && naturalPercent >= EXIT_NATURAL_PERCENT
        } else {
            // Entry needs complete darkness, so sky light 1 keeps the player above ground.
            skyLight == 0 && depthBelowSurface >= ENTER_DEPTH && naturalPercent >= ENTER_NATURAL_PERCENT
        }
    }
}
