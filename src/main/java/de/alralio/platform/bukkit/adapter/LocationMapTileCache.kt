/*
 * Caches rendered map pixels in a SQLite file: level-0 tiles of 4×4 chunks hold a 64×64 raster
 * plus one check timestamp per chunk, and higher levels hold overview rasters downsampled from
 * four child tiles. write merges chunk samples into stored tiles and marks the parent overview in
 * a durable stale table. rebuildOverviews later drains that table lowest level first and queues
 * each next parent in turn. Readers open their own connections and return empty results while the
 * file is absent. Writers are synchronized, call prepare first, and cap and evict the file against
 * maxBytes after committing.
 */
package de.alralio.platform.bukkit.adapter

import de.alralio.application.server.WorldMapTile
import de.alralio.application.server.WorldMapTileQuery
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.PreparedStatement
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteDataSource

class LocationMapTileCache(
    private val path: Path,
    maxBytes: Long = DEFAULT_MAX_BYTES,
    worldRadius: Int? = 4096,
) {
    /**
     * Levels above 0 are overviews; with the default radius 4096, maxLevel(4096) stops at 5
     * because 128 shl 5 equals 4096, while a null radius allows 18 levels.
     */
    val maxLevel = worldRadius?.let { maxLevel(it) } ?: MAX_UNBOUNDED_LEVEL

    // Tiles outside this radius (in tiles) don't feed the overviews.
    private val detailTileLimit = worldRadius?.let { it / TILE_SIDE }

    /**
     * Other threads read this without the lock; resize updates it under the lock, and limitPages
     * and evict read it on every write. UNLIMITED (0) turns both caps off.
     */
    @Volatile var maxBytes = maxBytes
        private set

    /**
     * Mirrors whether the stale table has any row, so callers can poll for overview work without a
     * query; prepare and rebuildOverviews recompute it from the table, while write only ever sets
     * it to true.
     */
    @Volatile var hasStaleOverviews = false
        private set

    /**
     * System.nanoTime of the latest eviction batch that deleted rows, or null until one does.
     */
    @Volatile var lastEvictionNanos: Long? = null
        private set

    /**
     * WAL lets the unsynchronized readers run alongside a writer, and the busy timeout makes a
     * statement wait up to 150 ms on a locked database before failing.
     */
    private val dataSource = SQLiteDataSource(
        SQLiteConfig().apply {
            busyTimeout = 150
            setJournalMode(SQLiteConfig.JournalMode.WAL)
            setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
        },
    ).apply {
        url = "jdbc:sqlite:${path.toAbsolutePath()}"
    }
    /**
     * Guarded by the prepare lock; once true, table creation and the startup stale scan are
     * skipped for the life of this object.
     */
    private var prepared = false

    /**
     * Addresses one chunk; a null sliceY means the surface map, stored under the SURFACE slice
     * value.
     */
    data class ChunkKey(
        val world: UUID,
        val x: Int,
        val z: Int,
        val sliceY: Int?,
    ) {
        /**
         * floorDiv keeps negative chunks in the right tile: chunk x = -1 lands in tile -1, not
         * tile 0.
         */
        val tile: TileKey
            get() = TileKey(
                world = world,
                x = Math.floorDiv(x, CHUNKS_PER_TILE),
                z = Math.floorDiv(z, CHUNKS_PER_TILE),
                sliceY = sliceY,
            )
        /**
         * Row-major position of the chunk inside its 4×4 tile: chunk (-1, 5) gives floorMod values
         * 3 and 1, so the index is 1 * 4 + 3 = 7.
         */
        val tileIndex: Int
            get() = Math.floorMod(z, CHUNKS_PER_TILE) * CHUNKS_PER_TILE + Math.floorMod(x, CHUNKS_PER_TILE)
    }

    data class TileKey(
        val world: UUID,
        val x: Int,
        val z: Int,
        val sliceY: Int?,
    )

    /**
     * pixels holds 16×16 values row by row; checkedAtMillis orders samples, and a stored timestamp
     * of 0 means a chunk was never sampled. As a data class over an IntArray, equality compares
     * the array by reference.
     */
    data class Sample(
        val pixels: IntArray,
        val checkedAtMillis: Long,
        val unfinished: Boolean = false,
    ) {
        companion object {
            // Placeholder for a chunk whose pixels aren't available yet.
            fun unfinished(checkedAtMillis: Long) = Sample(
                pixels = IntArray(CHUNK_PIXELS),
                checkedAtMillis = checkedAtMillis,
                unfinished = true,
            )
        }
    }

    /**
     * diskBytes sums the database and its WAL file; counts maps each world to its number of
     * sampled surface chunks.
     */
    data class SurfaceStats(
        val diskBytes: Long,
        val counts: Map<UUID, Int>,
    )

    /**
     * Idempotent under the lock. It creates both tables and drops rows from any other renderer
     * value. When no world radius is set, it queues the parent of every surface tile below
     * maxLevel that has no parent row. SQLite's >> floors like Kotlin's shr, so tile -3 maps to
     * parent -2.
     */
    @Synchronized
    fun prepare() {
        if (prepared) return
        dataSource.connection.use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS tiles (
                        world TEXT NOT NULL, slice INTEGER NOT NULL, level INTEGER NOT NULL, x INTEGER NOT NULL,
                        z INTEGER NOT NULL, renderer INTEGER NOT NULL, raster BLOB NOT NULL, checks BLOB NOT NULL,
                        chunks INTEGER NOT NULL, updated INTEGER NOT NULL,
                        PRIMARY KEY (world, slice, level, x, z, renderer)
                    )
                    """.trimIndent(),
                )
                // Stale overviews are durable work markers, not an in-memory queue.
                statement.executeUpdate(
                    """
                    CREATE TABLE IF NOT EXISTS stale (
                        world TEXT NOT NULL, level INTEGER NOT NULL, x INTEGER NOT NULL, z INTEGER NOT NULL,
                        PRIMARY KEY (level, world, x, z)
                    ) WITHOUT ROWID
                    """.trimIndent(),
                )
                // After this delete every other query can filter on RENDERER alone.
                statement.executeUpdate("DELETE FROM tiles WHERE renderer <> $RENDERER")
                // Queue the parents of surface tiles that have no overview yet.
                if (detailTileLimit == null) statement.executeUpdate(
                    """
                    INSERT OR IGNORE INTO stale (world, level, x, z)
                    SELECT child.world, child.level + 1, child.x >> 1, child.z >> 1
                    FROM tiles AS child
                    WHERE child.slice = $SURFACE AND child.level < $maxLevel
                      AND NOT EXISTS (
                          SELECT 1 FROM tiles AS parent
                          WHERE parent.world = child.world AND parent.slice = child.slice
                            AND parent.level = child.level + 1 AND parent.x = (child.x >> 1)
                            AND parent.z = (child.z >> 1) AND parent.renderer = child.renderer
                      )
                    """.trimIndent(),
                )
            }
            // Read back from the table, so markers left by an earlier run, or just inserted above,
            // are reported.
            hasStaleOverviews = hasStaleRows(connection)
        }
        prepared = true
    }

    // A missing store isn't created just to report stats.
    fun surfaceStats(): SurfaceStats {
        // Returns zero bytes and no worlds here without opening a connection.
        if (!Files.isRegularFile(path)) return SurfaceStats(0, emptyMap())
        val counts = dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT world, SUM(chunks) FROM tiles WHERE slice = ? AND level = 0 AND renderer = ? GROUP BY world",
            ).use { select ->
                select.setInt(1, SURFACE)
                select.setInt(2, RENDERER)
                select.executeQuery().use { rows ->
                    buildMap {
                        // SUM over the per-tile chunks column, which write fills with the count of
                        // chunks whose timestamp is positive.
                        while (rows.next()) put(UUID.fromString(rows.getString(1)), rows.getInt(2))
                    }
                }
            }
        }
        return SurfaceStats(diskBytes(), counts)
    }

    /**
     * Counts only the main file and its -wal sibling; a missing file contributes 0.
     */
    private fun diskBytes() = listOf("", "-wal").sumOf { suffix ->
        val file = path.resolveSibling(path.fileName.toString() + suffix)
        if (Files.isRegularFile(file)) Files.size(file) else 0L
    }

    // Check timestamps indexed as z * 32 + x, covering one region.
    fun regionChecks(world: UUID, regionX: Int, regionZ: Int): LongArray {
        // 32 × 32 = 1024 entries; chunks without a stored tile stay 0.
        val checks = LongArray(REGION_CHUNKS * REGION_CHUNKS)
        if (!Files.isRegularFile(path)) return checks
        // A region spans 32 chunks, so 8 tiles per side.
        val tilesPerRegion = REGION_CHUNKS / CHUNKS_PER_TILE
        dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT x, z, checks FROM tiles WHERE world = ? AND slice = ? AND level = 0 AND renderer = ? " +
                    "AND x >= ? AND x < ? AND z >= ? AND z < ?",
            ).use { select ->
                select.setString(1, world.toString())
                select.setInt(2, SURFACE)
                select.setInt(3, RENDERER)
                // Half-open tile range: regionX = -1 selects tiles -8 through -1.
                select.setInt(4, regionX * tilesPerRegion)
                select.setInt(5, (regionX + 1) * tilesPerRegion)
                select.setInt(6, regionZ * tilesPerRegion)
                select.setInt(7, (regionZ + 1) * tilesPerRegion)
                select.executeQuery().use { rows ->
                    while (rows.next()) {
                        val times = ByteBuffer.wrap(rows.getBytes(3)).asLongBuffer()
                        // Skips rows whose checks blob isn't exactly 16 longs rather than reading
                        // past it or filling part of a tile.
                        if (times.remaining() != CHUNK_COUNT) continue
                        // Tile x = -3 in region -1 starts at chunk (-3 + 8) * 4 = 20, and tile
                        // index 5 then writes chunk column 21 on row chunkZ + 1.
                        val chunkX = (rows.getInt(1) - regionX * tilesPerRegion) * CHUNKS_PER_TILE
                        val chunkZ = (rows.getInt(2) - regionZ * tilesPerRegion) * CHUNKS_PER_TILE
                        for (index in 0 until CHUNK_COUNT) {
                            val x = chunkX + index % CHUNKS_PER_TILE
                            val z = chunkZ + index / CHUNKS_PER_TILE
                            checks[z * REGION_CHUNKS + x] = times[index]
                        }
                    }
                }
            }
        }
        return checks
    }

    /**
     * Same layout as regionChecks but for every region of the world at once; a region's array is
     * created only when one of its tiles is stored.
     */
    fun surfaceRegionChecks(world: UUID): Map<Pair<Int, Int>, LongArray> {
        if (!Files.isRegularFile(path)) return emptyMap()
        val regions = mutableMapOf<Pair<Int, Int>, LongArray>()
        val tilesPerRegion = REGION_CHUNKS / CHUNKS_PER_TILE
        dataSource.connection.use { connection ->
            connection.prepareStatement(
                "SELECT x, z, checks FROM tiles WHERE world = ? AND slice = ? AND level = 0 AND renderer = ?",
            ).use { select ->
                select.setString(1, world.toString())
                select.setInt(2, SURFACE)
                select.setInt(3, RENDERER)
                select.executeQuery().use { rows ->
                    while (rows.next()) {
                        val tileX = rows.getInt(1)
                        val tileZ = rows.getInt(2)
                        val times = ByteBuffer.wrap(rows.getBytes(3)).asLongBuffer()
                        if (times.remaining() != CHUNK_COUNT) continue
                        // floorDiv and floorMod agree with regionChecks: tile -3 belongs to region
                        // -1 at offset 5, i.e. chunk column 20.
                        val checks = regions.getOrPut(Math.floorDiv(tileX, tilesPerRegion) to Math.floorDiv(tileZ, tilesPerRegion)) {
                            LongArray(REGION_CHUNKS * REGION_CHUNKS)
                        }
                        val chunkX = Math.floorMod(tileX, tilesPerRegion) * CHUNKS_PER_TILE
                        val chunkZ = Math.floorMod(tileZ, tilesPerRegion) * CHUNKS_PER_TILE
                        for (index in 0 until CHUNK_COUNT) {
                            checks[(chunkZ + index / CHUNKS_PER_TILE) * REGION_CHUNKS + chunkX + index % CHUNKS_PER_TILE] =
                                times[index]
                        }
                    }
                }
            }
        }
        return regions
    }

    /**
     * Reads each tile once however many of its chunks are asked for. Chunks are left out of the
     * map when their tile is missing or unreadable, or when their timestamp is 0.
     */
    fun read(keys: List<ChunkKey>): Map<ChunkKey, Sample> {
        if (keys.isEmpty() || !Files.isRegularFile(path)) return emptyMap()
        return dataSource.connection.use { connection ->
            connection.prepareStatement(SELECT_TILE).use { select ->
                buildMap {
                    for ((tile, chunks) in keys.groupBy { it.tile }) {
                        val source = readTile(select, tile) ?: continue
                        // sample returns null for never-checked chunks, so those keys get no
                        // entry.
                        for (chunk in chunks) source.sample(chunk.tileIndex)?.let { put(chunk, it) }
                    }
                }
            }
        }
    }

    /**
     * single() holds because overviews returns exactly one tile per query.
     */
    fun overview(world: UUID, level: Int, query: WorldMapTileQuery): WorldMapTile =
        overviews(world, level, listOf(query)).single()

    /**
     * Answers every query in order with one tile; a missing or undecodable raster yields a null
     * revision and null data. Level 0 works too, since the statement binds the level.
     */
    fun overviews(world: UUID, level: Int, queries: List<WorldMapTileQuery>): List<WorldMapTile> {
        if (queries.isEmpty()) return emptyList()
        if (!Files.isRegularFile(path)) return queries.map { WorldMapTile(it.x, it.z, null, null) }
        return dataSource.connection.use { connection ->
            connection.prepareStatement(SELECT_OVERVIEW).use { select ->
                queries.map { query ->
                    select.bindOverview(world.toString(), level, query.x, query.z)
                    val raster = select.executeQuery().use { rows -> if (rows.next()) rows.getBytes(1) else null }
                    // Decoding only validates the blob and feeds the revision; the raw stored
                    // bytes, not the decoded pixels, go back to the caller.
                    val pixels = raster?.let { MapMaterialRaster.decode(it, TILE_PIXELS) }
                    if (raster == null || pixels == null) WorldMapTile(query.x, query.z, null, null)
                    else MapMaterialRaster.revision(pixels).let { revision ->
                        // Omit the raster when the caller already has this revision.
                        WorldMapTile(query.x, query.z, revision, raster.takeIf { revision != query.knownRevision })
                    }
                }
            }
        }
    }

    /**
     * Merges samples into their level-0 tiles in one transaction. Grouping by tile means each tile
     * is read, updated and upserted once, and a stored tile that can't be decoded is replaced by a
     * blank one. Eviction runs only after the tile rows commit, and its deletes commit separately.
     */
    @Synchronized
    fun write(samples: Map<ChunkKey, Sample>, overviewWorlds: Set<UUID> = emptySet()) {
        if (samples.isEmpty()) return
        prepare()
        dataSource.connection.use { connection ->
            limitPages(connection)
            // Manual commits make all tile upserts and stale marks of this call atomic.
            connection.autoCommit = false
            connection.prepareStatement(SELECT_TILE).use { select ->
                connection.prepareStatement(
                    "INSERT OR REPLACE INTO tiles VALUES (?, ?, 0, ?, ?, ?, ?, ?, ?, ?)",
                ).use { upsert ->
                    for ((tileKey, entries) in samples.entries.groupBy { it.key.tile }) {
                        // A blank tile starts with zero pixels and zero timestamps, so the
                        // unsampled chunks of a new tile stay marked as never checked.
                        val tile = readTile(select, tileKey) ?: Tile()
                        for ((chunk, sample) in entries) tile.update(chunk.tileIndex, sample)
                        val checks = tile.checks()
                        upsert.setString(1, tileKey.world.toString())
                        upsert.setInt(2, tileKey.sliceY ?: SURFACE)
                        upsert.setInt(3, tileKey.x)
                        upsert.setInt(4, tileKey.z)
                        upsert.setInt(5, RENDERER)
                        upsert.setBytes(6, MapMaterialRaster.encode(tile.pixels))
                        upsert.setBytes(7, checks)
                        // Number of chunks with a positive timestamp; surfaceStats sums this
                        // column.
                        upsert.setInt(8, sampledChunks(checks))
                        // updated takes the newest chunk timestamp, which eviction uses to drop
                        // the oldest non-surface tiles first.
                        upsert.setLong(9, tile.lastCheck)
                        upsert.executeUpdate()
                        // Only surface tiles inside detailTileLimit feed overviews, and only for
                        // worlds the caller names; with maxLevel 0 there is no level 1 to mark.
                        if (tileKey.sliceY == null && maxLevel > 0 && tileKey.world in overviewWorlds &&
                            inBounds(tileKey.x, tileKey.z)
                        ) {
                            // shr floors for negatives: tiles -2 and -1 both mark parent -1, and
                            // tiles 0 and 1 mark parent 0.
                            connection.markStale(tileKey.world.toString(), 1, tileKey.x shr 1, tileKey.z shr 1)
                            hasStaleOverviews = true
                        }
                    }
                }
            }
            // Committing first keeps the new tiles even if eviction then removes others to meet
            // the budget.
            connection.commit()
            evict(connection)
            connection.commit()
        }
    }

    // Rebuilds up to limit stale overview tiles, lowest level first.
    @Synchronized fun rebuildOverviews(limit: Int): Int {
        // Creates the tables when this runs before any write.
        prepare()
        return dataSource.connection.use { connection ->
            limitPages(connection)
            connection.autoCommit = false
            // Ordering by level rebuilds children before the parents they feed; parents marked
            // during this call wait for a later call.
            val stale = connection.prepareStatement("SELECT world, level, x, z FROM stale ORDER BY level LIMIT ?").use { select ->
                select.setInt(1, limit)
                select.executeQuery().use { rows ->
                    buildList { while (rows.next()) add(StaleTile(rows.getString(1), rows.getInt(2), rows.getInt(3), rows.getInt(4))) }
                }
            }
            connection.prepareStatement(SELECT_OVERVIEW).use { select ->
                connection.prepareStatement("INSERT OR REPLACE INTO tiles VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?)").use { upsert ->
                    connection.prepareStatement("DELETE FROM stale WHERE level = ? AND world = ? AND x = ? AND z = ?").use { done ->
                        for (parent in stale) {
                            select.bindOverview(parent.world, parent.level, parent.x, parent.z)
                            // Start from the stored raster so quarters without a child tile keep their pixels.
                            val output = select.executeQuery()
                                .use { rows -> if (rows.next()) MapMaterialRaster.decode(rows.getBytes(1), TILE_PIXELS) else null }
                                ?: IntArray(TILE_PIXELS)
                            // Child 0..3 maps to offsets (child % 2, child / 2): child 3 of parent
                            // (5, -1) is tile (11, -1) one level down, and it fills the quarter at
                            // pixel offset (32, 32).
                            for (child in 0 until 4) {
                                select.bindOverview(parent.world, parent.level - 1, parent.x * 2 + child % 2, parent.z * 2 + child / 2)
                                val pixels = select.executeQuery()
                                    .use { rows -> if (rows.next()) MapMaterialRaster.decode(rows.getBytes(1), TILE_PIXELS) else null }
                                // An absent child leaves its quarter as loaded, or zero for a new
                                // parent.
                                if (pixels != null) halve(pixels, output, child % 2 * OVERVIEW_SIDE, child / 2 * OVERVIEW_SIDE)
                            }
                            upsert.setString(1, parent.world)
                            upsert.setInt(2, SURFACE)
                            upsert.setInt(3, parent.level)
                            upsert.setInt(4, parent.x)
                            upsert.setInt(5, parent.z)
                            upsert.setInt(6, RENDERER)
                            upsert.setBytes(7, MapMaterialRaster.encode(output))
                            // Overviews carry an empty checks blob and 0 chunks; region checks
                            // skip them because of the size test, and surface counts read level 0
                            // only.
                            upsert.setBytes(8, ByteArray(0))
                            upsert.setLong(9, System.currentTimeMillis())
                            upsert.executeUpdate()
                            done.setInt(1, parent.level)
                            done.setString(2, parent.world)
                            done.setInt(3, parent.x)
                            done.setInt(4, parent.z)
                            done.executeUpdate()
                            // Propagates upward: rebuilding level n queues level n + 1 until
                            // maxLevel, and the stale key merges siblings into one marker.
                            if (parent.level < maxLevel) connection.markStale(
                                parent.world,
                                parent.level + 1,
                                parent.x shr 1,
                                parent.z shr 1,
                            )
                        }
                    }
                }
            }
            // Recomputed inside the transaction, so it reflects the markers just added and
            // deleted.
            hasStaleOverviews = hasStaleRows(connection)
            connection.commit()
            evict(connection)
            connection.commit()
            // Returns how many markers were processed; 0 means nothing was stale.
            stale.size
        }
    }

    /**
     * Stores the new budget even when no file exists, then evicts, vacuums only if still over
     * budget, and truncates the WAL so freed space leaves the disk.
     */
    @Synchronized fun resize(maxBytes: Long) {
        this.maxBytes = maxBytes
        if (!Files.isRegularFile(path)) return
        prepare()
        dataSource.connection.use { connection ->
            connection.autoCommit = false
            evict(connection)
            connection.commit()
            // VACUUM can't run inside a transaction, so auto-commit is restored first.
            connection.autoCommit = true
            // Vacuum only when the file is still over budget.
            if (maxBytes != UNLIMITED && pragma(connection, "page_count") * pragma(connection, "page_size") > maxBytes) {
                connection.createStatement().use { it.execute("VACUUM") }
            }
            // A TRUNCATE checkpoint copies WAL pages into the main file and resets the -wal file
            // to zero bytes, which diskBytes then reports.
            connection.createStatement().use { it.execute("PRAGMA wal_checkpoint(TRUNCATE)") }
        }
    }

    /**
     * Deletes tiles in batches of 64 until the pages in use fit under the target, leaving the
     * commit to the caller. Pages freed by DELETE go to the freelist instead of shrinking the
     * file, so freelist_count is subtracted from page_count.
     */
    private fun evict(connection: Connection) {
        if (maxBytes == UNLIMITED) return
        val pageSize = pragma(connection, "page_size")
        // Leaves headroom below the cap: the 256 MiB default gives a 254 MiB target, while 4 MiB
        // uses a quarter (1 MiB) instead and gives 3 MiB.
        val target = maxBytes - min(HEADROOM_BYTES, maxBytes / 4)
        // Sort order puts non-surface slices before surface (slice = ? is 0 or 1), then lower
        // levels first. Among surface tiles of one level, the largest max(|x|, |z|) goes first;
        // among slice tiles, the oldest updated goes first.
        connection.prepareStatement(
            """
            DELETE FROM tiles WHERE rowid IN (
                SELECT rowid FROM tiles
                ORDER BY slice = ?, level, CASE WHEN slice = ? THEN -MAX(ABS(x), ABS(z)) ELSE updated END
                LIMIT ?
            )
            """.trimIndent(),
        ).use { delete ->
            // Base surface goes last; farthest detail leaves first under pressure.
            delete.setInt(1, SURFACE)
            delete.setInt(2, SURFACE)
            delete.setInt(3, EVICTION_BATCH)
            // Stops when under the target or when a batch deletes nothing, so an empty table ends
            // the loop.
            while ((pragma(connection, "page_count") - pragma(connection, "freelist_count")) * pageSize > target &&
                delete.executeUpdate() != 0
            ) lastEvictionNanos = System.nanoTime()
        }
    }

    /**
     * Caps the file at maxBytes in pages, at least one: 256 MiB with 4096-byte pages allows 65536
     * pages. SQLite then refuses writes that need more, and UNLIMITED restores its maximum.
     */
    private fun limitPages(connection: Connection) {
        val pages = if (maxBytes == UNLIMITED) SQLITE_MAX_PAGE_COUNT
        else max(1L, maxBytes / pragma(connection, "page_size"))
        connection.createStatement().use { it.execute("PRAGMA max_page_count = $pages") }
    }

    private fun pragma(connection: Connection, name: String): Long =
        connection.createStatement().use { statement ->
            statement.executeQuery("PRAGMA $name").use { result ->
                check(result.next())
                result.getLong(1)
            }
        }

    /**
     * EXISTS yields 0 or 1, so this is true only when at least one marker row is present.
     */
    private fun hasStaleRows(connection: Connection): Boolean =
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT EXISTS (SELECT 1 FROM stale)").use { it.next() && it.getInt(1) == 1 }
        }

    /**
     * INSERT OR IGNORE on the stale primary key turns repeated marks of the same parent into one
     * row; the values follow the table's column order world, level, x, z.
     */
    private fun Connection.markStale(world: String, level: Int, x: Int, z: Int) {
        prepareStatement("INSERT OR IGNORE INTO stale VALUES (?, ?, ?, ?)").use { insert ->
            insert.setString(1, world)
            insert.setInt(2, level)
            insert.setInt(3, x)
            insert.setInt(4, z)
            insert.executeUpdate()
        }
    }

    /**
     * A stale row as read back; world stays the stored UUID text so it can be bound unchanged.
     */
    private data class StaleTile(val world: String, val level: Int, val x: Int, val z: Int)

    /**
     * A 4096 radius gives a limit of 64 tiles, so x and z must lie in -64..63; with no radius
     * every tile is in bounds.
     */
    private fun inBounds(x: Int, z: Int): Boolean = detailTileLimit.let { limit ->
        limit == null || x in -limit until limit && z in -limit until limit
    }

    /**
     * Fills SELECT_OVERVIEW's six parameters; the slice is always SURFACE.
     */
    private fun PreparedStatement.bindOverview(world: String, level: Int, x: Int, z: Int) {
        setString(1, world)
        setInt(2, SURFACE)
        setInt(3, level)
        setInt(4, x)
        setInt(5, z)
        setInt(6, RENDERER)
    }

    /**
     * Returns null when the level-0 row is absent, its raster doesn't decode to 64×64 pixels, or
     * its checks blob isn't 16 × 8 = 128 bytes; write then starts over with a blank tile.
     */
    private fun readTile(select: PreparedStatement, key: TileKey): Tile? {
        select.setString(1, key.world.toString())
        select.setInt(2, key.sliceY ?: SURFACE)
        select.setInt(3, key.x)
        select.setInt(4, key.z)
        select.setInt(5, RENDERER)
        return select.executeQuery().use { result ->
            if (!result.next()) return@use null
            val pixels = MapMaterialRaster.decode(result.getBytes(1), TILE_PIXELS) ?: return@use null
            val bytes = result.getBytes(2)
            if (bytes.size != CHUNK_COUNT * Long.SIZE_BYTES) return@use null
            Tile(pixels, LongArray(CHUNK_COUNT).also { ByteBuffer.wrap(bytes).asLongBuffer().get(it) })
        }
    }

    /**
     * Mutable working copy of one level-0 tile: a 64×64 raster and one check timestamp per chunk,
     * indexed like ChunkKey.tileIndex.
     */
    private class Tile(
        val pixels: IntArray = IntArray(TILE_PIXELS),
        private val checkedAt: LongArray = LongArray(CHUNK_COUNT),
    ) {
        /**
         * Newest chunk timestamp; the array always has 16 entries, so max() never sees an empty
         * array.
         */
        val lastCheck: Long
            get() = checkedAt.max()

        /**
         * Copies the chunk's 16 rows out of the tile raster, or returns null if the chunk was
         * never checked.
         */
        fun sample(index: Int): Sample? {
            if (checkedAt[index] == 0L) return null
            val output = IntArray(CHUNK_PIXELS)
            repeat(CHUNK_SIDE) { row ->
                val source = pixelOffset(index, row)
                pixels.copyInto(output, row * CHUNK_SIDE, source, source + CHUNK_SIDE)
            }
            return Sample(output, checkedAt[index])
        }

        fun update(index: Int, sample: Sample) {
            // Older samples are dropped; an equal timestamp overwrites, so rewriting the same
            // sample leaves the tile unchanged.
            if (sample.checkedAtMillis < checkedAt[index]) return
            // An unfinished sample only refreshes the timestamp of a chunk that already has pixels.
            if (sample.unfinished && checkedAt[index] != 0L) {
                checkedAt[index] = sample.checkedAtMillis
                return
            }
            // Reached by finished samples and by unfinished ones for a never-checked chunk; the
            // latter store the placeholder's zero pixels with a nonzero timestamp.
            repeat(CHUNK_SIDE) { row ->
                val destination = pixelOffset(index, row)
                sample.pixels.copyInto(pixels, destination, row * CHUNK_SIDE, row * CHUNK_SIDE + CHUNK_SIDE)
            }
            checkedAt[index] = sample.checkedAtMillis
        }

        /**
         * Serializes the timestamps as 128 big-endian bytes, the ByteBuffer default that readTile
         * and the region readers decode with.
         */
        fun checks(): ByteArray = ByteBuffer.allocate(CHUNK_COUNT * Long.SIZE_BYTES).run {
            asLongBuffer().put(checkedAt)
            array()
        }

        /**
         * Index 5 is chunk (1, 1), so its row 3 starts at (1 * 16 + 3) * 64 + 1 * 16 = 1232.
         */
        private fun pixelOffset(index: Int, row: Int): Int {
            val tileX = index % CHUNKS_PER_TILE
            val tileZ = index / CHUNKS_PER_TILE
            return (tileZ * CHUNK_SIDE + row) * TILE_SIDE + tileX * CHUNK_SIDE
        }
    }

    companion object {
        /**
         * 256 MiB.
         */
        const val DEFAULT_MAX_BYTES = 256L shl 20
        /**
         * Disables both page capping and eviction.
         */
        const val UNLIMITED = 0L
        const val REGION_CHUNKS = 32

        private const val SELECT_TILE =
            "SELECT raster, checks FROM tiles WHERE world = ? AND slice = ? AND level = 0 AND x = ? AND z = ? AND renderer = ?"
        private const val SELECT_OVERVIEW =
            "SELECT raster FROM tiles WHERE world = ? AND slice = ? AND level = ? AND x = ? AND z = ? AND renderer = ?"
        /**
         * Slice column value for surface tiles, i.e. a null sliceY.
         */
        private const val SURFACE = Int.MIN_VALUE
        private const val RENDERER = 3
        private const val SQLITE_MAX_PAGE_COUNT = 0xFFFFFFFEL
        /**
         * 2 MiB of headroom, reduced to a quarter of maxBytes for small budgets.
         */
        private const val HEADROOM_BYTES = 2L shl 20
        private const val EVICTION_BATCH = 64
        private const val CHUNK_SIDE = 16
        private const val CHUNKS_PER_TILE = 4
        private const val CHUNK_COUNT = CHUNKS_PER_TILE * CHUNKS_PER_TILE
        private const val CHUNK_PIXELS = CHUNK_SIDE * CHUNK_SIDE
        private const val TILE_SIDE = CHUNK_SIDE * CHUNKS_PER_TILE
        private const val TILE_PIXELS = TILE_SIDE * TILE_SIDE
        private const val OVERVIEW_SIDE = TILE_SIDE / 2
        /**
         * Level limit used when the cache has no world radius.
         */
        private const val MAX_UNBOUNDED_LEVEL = 18

        // Smallest level whose coverage (128 << level) reaches the world radius.
        fun maxLevel(worldRadius: Int): Int {
            var level = 0
            // Parsed as (32 * 4) shl level, since infix shl binds looser than *: radius 300 passes
            // 128 and 256 and stops at level 2 (512).
            while (worldRadius > REGION_CHUNKS * CHUNKS_PER_TILE shl level) level++
            return level
        }

        /**
         * Counts positive timestamps in a checks blob; zero means the chunk never held a sample.
         */
        private fun sampledChunks(checks: ByteArray): Int = ByteBuffer.wrap(checks).asLongBuffer().let { values ->
            var count = 0
            while (values.hasRemaining()) if (values.get() > 0L) count++
            count
        }

        /**
         * Downsamples a 64×64 child into a 32×32 quarter of parent. Each parent pixel takes the
         * dominant value of the child's 2×2 block at twice its row and column.
         */
        private fun halve(child: IntArray, parent: IntArray, offsetX: Int, offsetZ: Int) {
            val cells = IntArray(4)
            repeat(OVERVIEW_SIDE) { row ->
                repeat(OVERVIEW_SIDE) { column ->
                    val source = row * 2 * TILE_SIDE + column * 2
                    cells[0] = child[source]
                    cells[1] = child[source + 1]
                    cells[2] = child[source + TILE_SIDE]
                    cells[3] = child[source + TILE_SIDE + 1]
                    parent[(offsetZ + row) * TILE_SIDE + offsetX + column] = dominant(cells)
                }
            }
        }

        /**
         * Merges a 2×2 block into one pixel. The material is the nonzero one with the most cells,
         * with ties going to the one met first; an all-zero block gives 0. Shade averages the
         * winning cells, light rounds the mean of all four, and glow comes from the brightest
         * glowing cell.
         */
        private fun dominant(cells: IntArray): Int {
            var material = 0
            var votes = 0
            for (cell in cells) {
                val candidate = MapMaterialRaster.material(cell)
                // Skipping the current winner avoids recounting it; material 0 never votes.
                if (candidate == 0 || candidate == material) continue
                val count = cells.count { MapMaterialRaster.material(it) == candidate }
                if (count > votes) {
                    material = candidate
                    votes = count
                }
            }
            if (material == 0) return 0
            // Dividing by votes is safe here because a nonzero material had at least one vote.
            val shade = cells.sumOf { if (MapMaterialRaster.material(it) == material) MapMaterialRaster.shade(it) else 0 } / votes
            // Adding half the count rounds to nearest: lights 1, 2, 2, 2 give (7 + 2) / 4 = 2.
            val light = (cells.sumOf(MapMaterialRaster::light) + cells.size / 2) / cells.size
            val glow = cells.filter { MapMaterialRaster.glow(it) != 0 }
                .maxByOrNull(MapMaterialRaster::light)?.let(MapMaterialRaster::glow) ?: 0
            // A negative group means the material carries no tint.
            val group = MapMaterialRaster.tintGroup(material)
            if (group < 0) return MapMaterialRaster.pixel(material, shade, light = light, glow = glow)
            var tint = 0
            var tintVotes = 0
            // Tint is voted among cells whose material shares the winner's tint group, even if the
            // material differs. A tie picks the smaller tint, so tints 5 and 3 with one vote each
            // give 3.
            for (cell in cells) {
                if (MapMaterialRaster.tintGroup(MapMaterialRaster.material(cell)) != group) continue
                val candidate = MapMaterialRaster.tint(cell)
                val count = cells.count {
                    MapMaterialRaster.tintGroup(MapMaterialRaster.material(it)) == group &&
                        MapMaterialRaster.tint(it) == candidate
                }
                // Equal tint votes choose a stable color instead of input order.
                if (count > tintVotes || count == tintVotes && candidate < tint) {
                    tint = candidate
                    tintVotes = count
                }
            }
            return MapMaterialRaster.pixel(material, shade, tint, light, glow)
        }
    }
}
