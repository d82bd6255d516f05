/*
 * Wraps another comparator and breaks its ties by username, ignoring case, so equal counts sort
 * alphabetically.
 */
package de.alralio.application.server.metrics

class UsernameTieBreakComparator(
    private val previous: Comparator<PlayerCount>,
) : Comparator<PlayerCount> {
    override fun compare(a: PlayerCount, b: PlayerCount): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Names that differ only in letter case compare equal.
        return a.player.username.lowercase().compareTo(b.player.username.lowercase())
    }
}
