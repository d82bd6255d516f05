/*
 * Answers per viewer whether a map may be seen, handing decide a lazily evaluated inherited value;
 * canView reuses a cached read younger than one second, while current reads the whole group afresh
 * and refreshes the cache.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves whether viewers may see a map. Inherited permissions are read for a whole group at once
 * and then passed per viewer through [decide], which may apply its own overrides. A successful read
 * is reused for up to [REUSE_NANOS] before it is read again.
 */
class MapViewPermissions(
    private val readInherited: suspend (Set<UserId>) -> Map<UserId, Boolean>,
    private val decide: suspend (UserId, suspend () -> Boolean) -> Boolean,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    private class Inherited(
        val allowed: Boolean,
        val readAt: Long,
    )

    private val recent = ConcurrentHashMap<UserId, Inherited>()

    suspend fun canView(viewer: UserId): Boolean =
        decide(viewer) {
            /**
             * An entry stored at readAt 0 is reused while nanoTime stays below 1_000_000_000, then
             * read again.
             */
            val inherited = recent[viewer]?.takeIf { nanoTime() - it.readAt < REUSE_NANOS }
            /**
             * getValue throws if readInherited leaves the viewer out of its result.
             */
            inherited?.allowed ?: read(setOf(viewer)).getValue(viewer)
        }

    suspend fun current(viewers: Set<UserId>): Map<UserId, Boolean> {
        val inherited = read(viewers)
        return viewers.associateWith { viewer -> decide(viewer) { inherited.getValue(viewer) } }
    }

    private suspend fun read(viewers: Set<UserId>): Map<UserId, Boolean> {
        val inherited = readInherited(viewers)
        val now = nanoTime()
        // Expired entries are purged on every read, so ids that are never read again do not stay
        // cached.
        recent.values.removeIf { now - it.readAt >= REUSE_NANOS }
        inherited.forEach { (id, allowed) -> recent[id] = Inherited(allowed, now) }
        return inherited
    }

    private companion object {
        const val REUSE_NANOS = 1_000_000_000L
    }
}
