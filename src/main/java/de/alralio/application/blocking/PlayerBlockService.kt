/*
 * Tracks which players each owner has blocked, keeping an in-memory map from owner to blocked
 * player and block time that is loaded lazily from the repository on first read. Edits in
 * setBlocked run under a mutex, write through to the repository, and then publish a new immutable
 * map, while readers outside the lock see the last published map through the volatile field. After
 * a new block the target is removed from favorites, and only real changes are reported to
 * listeners with the owner's sorted list.
 */
package de.alralio.application.blocking

import de.alralio.application.favorites.FavoritePlayersService
import de.alralio.application.players.KnownPlayerDirectoryInterface
import de.alralio.domain.player.UserId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps an in-memory active-block snapshot and broadcasts state changes when edits succeed.
 */
public class PlayerBlockService(
    private val repository: PlayerBlocksRepositoryInterface,
    private val players: KnownPlayerDirectoryInterface,
    private val favorites: FavoritePlayersService? = null,
    private val now: () -> Long = System::currentTimeMillis,
) : PlayerBlockPolicy {

    private val mutex = Mutex()
    /**
     * Stays null until the first load, and is then only ever replaced whole, so readers never see
     * a half-applied edit.
     */
    @Volatile private var active: Map<UserId, Map<UserId, Long>>? = null
    private val listeners = CopyOnWriteArrayList<suspend (UserId, List<PlayerBlock>) -> Unit>()

    /** Registers a callback invoked with the owner's active-block state after any change. */
    public fun onChange(listener: suspend (ownerId: UserId, blocks: List<PlayerBlock>) -> Unit) {
        listeners.add(listener)
    }

    /** Returns the sorted active rows for one owner. */
    public suspend fun blocks(ownerId: UserId): List<PlayerBlock> =
        snapshot()[ownerId]
            .orEmpty()
            .map { (blockedId, blockedAt) ->
                PlayerBlock(ownerId = ownerId, blockedId = blockedId, blockedAtEpochMillis = blockedAt)
            }
            .sortedWith(compareBy<PlayerBlock>(PlayerBlock::blockedAtEpochMillis, { it.blockedId.value }))

    /** Sets the desired block state and returns the owner's resulting active-block list. */
    public suspend fun setBlocked(
        ownerId: UserId,
        targetId: UserId,
        blocked: Boolean,
        source: PlayerBlockSource,
    ): List<PlayerBlock> {
        // Fails with IllegalArgumentException before the lock or repository is touched.
        require(ownerId != targetId) { "A player cannot block themselves." }
        val changed = mutex.withLock {
            val current = loadLocked()
            val owned = current[ownerId].orEmpty()
            if (!blocked) {
                // Unblocking an entry that is not there returns false, so no repository write
                // happens and no listener fires.
                if (owned.containsKey(targetId).not()) return@withLock false
                val at = now()
                // The repository is written first, so if it throws, the cached map stays as it
                // was.
                repository.unblock(ownerId, targetId, at, source)
                val remaining = owned - targetId
                // Owners with no remaining blocks are dropped, so the snapshot holds no empty
                // inner maps.
                active = if (remaining.isEmpty()) current - ownerId else current + (ownerId to remaining)
                true
            } else {
                // An existing block returns before the limit check, so repeating a block at 500
                // entries is a quiet no-op rather than LIMIT_REACHED.
                if (owned.containsKey(targetId)) return@withLock false
                if (players.findById(targetId) == null) throw PlayerBlockRejectedException(PlayerBlockErrorCode.UNKNOWN_PLAYER)
                if (owned.size >= MAX_ACTIVE_BLOCKS) throw PlayerBlockRejectedException(PlayerBlockErrorCode.LIMIT_REACHED)
                val at = now()
                repository.block(ownerId, targetId, at, source)
                active = current + (ownerId to (owned + (targetId to at)))
                true
            }
        }

        // A newly active block removes the target from the owner's favorites.
        if (changed && blocked) favorites?.setFavorite(ownerId, targetId, false)

        val result = blocks(ownerId)
        // Listeners run one after another outside the lock, and an exception from one propagates
        // out of setBlocked.
        if (changed) listeners.forEach { it(ownerId, result) }
        return result
    }

    /**
     * Never loads, so it returns an empty set until something has filled the cache.
     */
    public fun cachedBlockedIds(ownerId: UserId): Set<UserId> = active?.get(ownerId)?.keys.orEmpty()

    override suspend fun hasBlocked(ownerId: UserId, blockedId: UserId): Boolean =
        super.hasBlocked(ownerId, blockedId)

    override suspend fun blockedSince(ownerId: UserId, blockedId: UserId): Long? =
        snapshot()[ownerId]?.get(blockedId)

    /**
     * Scans every owner's entry on each call.
     */
    override suspend fun ownersBlocking(blockedId: UserId): Set<UserId> =
        snapshot().filterValues { blockers -> blockers.containsKey(blockedId) }.keys

    private suspend fun snapshot(): Map<UserId, Map<UserId, Long>> {
        active?.let { return it }
        return mutex.withLock { loadLocked() }
    }

    private suspend fun loadLocked(): Map<UserId, Map<UserId, Long>> {
        // Checked again under the lock because another caller may have finished loading while this
        // one waited.
        active?.let { return it }
        val loaded = repository.activeBlocks()
            .groupBy { it.ownerId }
            .mapValues { (_, rows) -> rows.associate { it.blockedId to it.blockedAtEpochMillis } }
        active = loaded
        return loaded
    }

    public companion object Companion {
        /** Maximum number of active blocks per owner. */
        public const val MAX_ACTIVE_BLOCKS: Int = 500
    }
}
