/*
 * Measures the disk space used by the server directory, its worlds, its logs and each plugin,
 * publishes the result through a state flow and caches it in a properties file. run restores the
 * cache, waits a minute, then calls refreshIfDue in a loop, so a scan happens at most once per
 * interval even across restarts. refreshIfDue merges each new measurement into the current
 * snapshot, so a figure that failed to read keeps its older value. measure counts the plugin data
 * directory first, then builds a per-category breakdown through scan, scanPlugins and
 * directoryBytes under a shared time budget. available turns every file-system failure into null,
 * which marks the affected figure or breakdown as missing or incomplete instead of aborting.
 */
package de.alralio.platform.bukkit.health

import de.alralio.domain.health.ServerStorageUsage
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.DirectoryIteratorException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Properties
import java.util.zip.ZipFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Construction touches no disk. The world and plugin suppliers are called only during a scan, and
 * every timestamp and interval check goes through nowMillis.
 */
internal class ServerStorageMonitor(
    private val serverDirectory: Path,
    private val pluginDataDirectory: Path,
    private val pluginJar: Path?,
    private val worldDirectories: suspend () -> List<Path> = { emptyList() },
    private val pluginDirectories: suspend () -> Map<String, Path> = { emptyMap() },
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private companion object {
        /**
         * Matches a whole descriptor line such as name: 'Example', with optional quotes and an
         * optional trailing comment, and captures the name in group 1. Because matchEntire is
         * used, an indented key never matches, so only a top-level name counts.
         */
        val PLUGIN_NAME =
            Regex(
                "name:[ \\t]*['\"]?([A-Za-z0-9_.-]+)['\"]?[ \\t]*(?:#.*)?",
            )

        /**
         * Jars that are empty or larger than this are never opened for a descriptor and count as
         * other.
         */
        const val MAX_JAR_BYTES = 128L * 1024 * 1024

        /**
         * Enforced twice: once against the size the archive declares and once against the bytes
         * actually read.
         */
        const val MAX_DESCRIPTOR_BYTES = 32 * 1024

        /**
         * Each root passed to scanDirectory gets this much time of its own, on top of the overall
         * scan budget.
         */
        const val DIRECTORY_BUDGET_NANOS = 1_000_000_000L

        /**
         * Starts after the plugin data directory has been counted, so that first walk is not
         * limited by it.
         */
        const val SCAN_BUDGET_NANOS = 10L * 1_000_000_000

        const val PLATFORM_SNAPSHOT_TIMEOUT_MILLIS = 2_000L

        const val STARTUP_DELAY_MILLIS = 60_000L

        /**
         * Because lastScanAt is restored from the cache, a restart does not start a new scan
         * before this much time has passed.
         */
        const val SCAN_INTERVAL_MILLIS = 24L * 60 * 60 * 1000
    }

    // Lies inside the plugin data directory, so its own size is part of the measured plugin data.
    internal val cacheFile: Path = pluginDataDirectory.resolve("storage-usage.properties")

    // Null until a scan has run or a valid timestamp has been restored. While it is null,
    // millisUntilScan returns zero, so the next refreshIfDue scans at once.
    private var lastScanAt: Long? = null

    // Starts with every measurement null. Readers always see a published snapshot as a whole.
    private val snapshot = MutableStateFlow(ServerStorageUsage())

    val latest: ServerStorageUsage
        get() = snapshot.value

    // Suspends until some snapshot carries a alraLioData measurement, whether restored from
    // the cache or produced by a scan.
    suspend fun awaitAlraLioDataBytes(): Long = snapshot.first { usage ->
        usage.alraLioData != null
    }.alraLioData?.bytes ?: throw IllegalStateException("Required value was null.")

    // Runs on the IO dispatcher because every step blocks on the file system. The first scan comes
    // no sooner than a minute after restore. After that, the loop sleeps exactly until the next
    // scan is due, and cancellation ends it at either delay.
    suspend fun run() = withContext(Dispatchers.IO) {
        restore()
        delay(STARTUP_DELAY_MILLIS)
        while (isActive) {
            refreshIfDue()
            delay(millisUntilScan())
        }
    }

    // Skips the cache entirely when it is missing, unreadable or malformed. A single key that
    // fails to parse only leaves its own measurement null.
    internal fun restore() {
        val properties = available {
            try {
                Properties().apply {
                    Files.newInputStream(cacheFile, LinkOption.NOFOLLOW_LINKS).use { input -> load(input) }
                }
            } catch (_: IllegalArgumentException) {
                null
            }
        } ?: return

        snapshot.value = ServerStorageUsage(
            server = properties.measurement("server"),
            alraLio = properties.measurement("alraLio"),
            alraLioData = properties.measurement("alraLioData"),
            breakdown = properties.breakdown(),
        )

        // A non-positive timestamp or one in the future is dropped. A clock that went backwards or
        // a corrupt cache therefore leads to an immediate scan rather than a wait of up to a day.
        lastScanAt = properties.getProperty("lastScanAt")?.toLongOrNull()?.takeIf { at ->
            at in 1L..nowMillis()
        }
    }

    // Returns false without touching anything while the interval has not elapsed. Any measured
    // field that came back null keeps the current snapshot's value, so one failed read never
    // erases a known figure.
    internal suspend fun refreshIfDue(): Boolean {
        if (millisUntilScan() > 0) return false
        val measured = measure()
        // A cancellation during the last blocking step must not publish the measurement or move
        // lastScanAt forward.
        currentCoroutineContext().ensureActive()
        snapshot.value = measured.copy(
            server = measured.server ?: latest.server,
            alraLio = measured.alraLio ?: latest.alraLio,
            alraLioData = measured.alraLioData ?: latest.alraLioData,
            breakdown = measured.breakdown?.withPreviousPluginMeasurements(latest.breakdown)
                ?: latest.breakdown,
        )
        // Set before persist, which requires it to be non-null. A failed write still counts as a
        // scan, so the next attempt waits a full interval.
        lastScanAt = nowMillis()
        available { persist() }
        return true
    }

    // Example: with lastScanAt 1 000 and now 3 601 000, the result is 86 400 000 − 3 600 000 = 82
    // 800 000 ms. A clock behind lastScanAt counts as zero elapsed, so the wait never exceeds one
    // interval and is never negative.
    private fun millisUntilScan(): Long {
        val at = lastScanAt ?: return 0
        return (SCAN_INTERVAL_MILLIS - (nowMillis() - at).coerceAtLeast(0))
            .coerceAtLeast(0)
    }

    // If the data directory cannot be measured, the alraLio figure is skipped too, because it
    // is built on top of that measurement.
    private suspend fun measure(): ServerStorageUsage {
        val context = currentCoroutineContext()
        val alraLioDataMeasurement = available {
            directoryBytes(pluginDataDirectory, checkCancellation = context::ensureActive)
        }?.let { bytes ->
            ServerStorageUsage.Measurement(bytes, nowMillis())
        }
        // The deadline is compared by subtraction, so the check stays correct if nanoTime wraps
        // around.
        val deadline = System.nanoTime() + SCAN_BUDGET_NANOS
        // Runs for every entry across the whole breakdown. It throws an IOException, which the
        // enclosing available turns into a missing value.
        fun checkBudget() {
            context.ensureActive()
            if (System.nanoTime() - deadline >= 0) throw IOException("Storage scan budget exhausted")
        }

        val alraLioMeasurement = alraLioDataMeasurement?.let { data ->
            available {
                // The jar is added only when it lies outside the data directory, since inside it
                // would already be counted. A link or any other non-regular file adds zero.
                val jarBytes = pluginJar
                    ?.takeIf { !it.startsWith(pluginDataDirectory) }
                    ?.let { jar -> attributes(jar).takeIf(BasicFileAttributes::isRegularFile)?.size() ?: 0L }
                    ?: 0L
                data.copy(bytes = data.bytes + jarBytes)
            }
        }
        // One timestamp is shared by the breakdown and by the server total derived from it.
        val observedAt = nowMillis()
        val breakdown = available {
            // A failing platform lookup leaves the breakdown out; cancellation still propagates.
            val paths = try {
                // Yields null when the two suppliers together take longer than the timeout. An
                // IllegalStateException thrown by a supplier likewise drops the breakdown.
                withTimeoutOrNull(PLATFORM_SNAPSHOT_TIMEOUT_MILLIS) {
                    worldDirectories() to pluginDirectories()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: IllegalStateException) {
                null
            }
            paths?.let { (worlds, plugins) ->
                scan(worlds, plugins, observedAt) { checkBudget() }
            }
        }?.takeIf { scan ->
            scan.complete || scan.entries.isNotEmpty()
        }
        // The server total comes only from a complete breakdown, because a partial sum would
        // understate it.
        val server = breakdown?.takeIf { scan -> scan.complete }?.let { scan ->
            ServerStorageUsage.Measurement(scan.entries.sumOf { entry -> entry.bytes }, observedAt)
        }
        return ServerStorageUsage(server, alraLioMeasurement, alraLioDataMeasurement, breakdown)
    }

    // In an incomplete breakdown, each incomplete plugin entry receives a last good size: either
    // the one its previous entry already carried, or that previous entry's own size if it was
    // complete, dated with the previous breakdown. Example: a plugin at 5 000 bytes in a complete
    // run that is incomplete now carries 5 000 at the old time. A complete breakdown drops all
    // carried values.
    private fun ServerStorageUsage.Breakdown.withPreviousPluginMeasurements(
        previous: ServerStorageUsage.Breakdown?,
    ): ServerStorageUsage.Breakdown {
        if (complete || previous == null) return this
        val previousPlugins = previous.entries.filter { entry -> entry.category == "plugin" }.associateBy { entry -> entry.name }
        return copy(
            entries = entries.map { entry ->
                val old = previousPlugins[entry.name]
                if (entry.category == "plugin" && entry.incomplete && old != null) {
                    entry.copy(
                        previousMeasurement = old.previousMeasurement
                            ?: old.takeIf { value -> !value.incomplete }?.let { value ->
                                ServerStorageUsage.Measurement(value.bytes, previous.observedAtEpochMillis)
                            },
                    )
                } else {
                    entry
                }
            },
        )
    }

    // Counts the loose files directly in the server directory first, then each covered root once.
    // Any lost read clears complete, but the entries gathered so far are still returned.
    private fun scan(
        worlds: List<Path>,
        plugins: Map<String, Path>,
        observedAt: Long,
        checkBudget: () -> Unit,
    ): ServerStorageUsage.Breakdown {
        val entries = mutableListOf<ServerStorageUsage.Entry>()
        var complete = true
        // Wraps available and records every lost value in complete.
        fun <T : Any> scanRead(operation: () -> T?): T? = available(operation).also { value ->
            if (value == null) complete = false
        }
        // The directory holding the plugin data directory is measured per plugin instead of as one
        // total.
        val pluginRoot = pluginDataDirectory.parent
        val logs = serverDirectory.resolve("logs")
        // Shallow roots first, so nested roots are skipped once their parent has been counted.
        val coveredRoots = (worlds + listOfNotNull(pluginRoot, logs)).distinct()
            .filter { path -> path.parent != null && path != serverDirectory }
            .sortedWith(compareBy<Path>({ path -> path.nameCount }, { path -> path != logs && path != pluginRoot }))
        // Only roots that were actually counted hide their descendants, so a missing root never
        // hides a world nested under it.
        val accessibleCoveredRoots = mutableListOf<Path>()
        // Subdirectories are not entered here. An entry deleted during the listing counts zero.
        val other = scanRead {
            Files.newDirectoryStream(serverDirectory).use { children ->
                children.sumOf { child ->
                    checkBudget()
                    attributesIfPresent(child)?.takeIf(BasicFileAttributes::isRegularFile)?.size() ?: 0L
                }
            }
        }
        other?.let { bytes ->
            entries += ServerStorageUsage.Entry("other", "", bytes)
        }
        for (root in coveredRoots) {
            // Example: with worlds world and world/nested, the nested root is skipped once world
            // has been counted, so its bytes are not added twice.
            if (accessibleCoveredRoots.any(root::startsWith)) continue
            val present = scanRead {
                checkBudget()
                // A world that is missing or not a directory makes the breakdown incomplete. A
                // missing logs directory or plugin root is simply left out.
                if (attributesIfPresent(root)?.isDirectory == true) {
                    true
                } else {
                    if (root in worlds) throw IOException("World directory unavailable")
                    false
                }
            } ?: continue
            if (!present) continue
            accessibleCoveredRoots.add(root)
            if (root == pluginRoot) {
                // A thrown failure and a gap reported by the plugin scan both clear complete.
                val pluginScan = available { scanPlugins(root, plugins, checkBudget) }
                if (pluginScan == null || !pluginScan.second) complete = false
                entries += pluginScan?.first ?: emptyList()
            } else {
                val bytes = scanRead { scanDirectory(root, checkBudget) }
                bytes?.let { size ->
                    entries += ServerStorageUsage.Entry(
                        "worlds".takeIf { root != logs } ?: "logs",
                        root.fileName.toString(),
                        size,
                    )
                }
            }
        }
        // The plugin scan's other entry and the loose files are merged into one other entry.
        return ServerStorageUsage.Breakdown(observedAt, complete, entries.withCombinedOther())
    }

    // Sizes each plugin as its data folder plus one jar, and counts everything unattributed as
    // other; the AlraLio folder is always included. A folder claimed by several names is
    // attributed to none of them.
    private fun scanPlugins(
        root: Path,
        plugins: Map<String, Path>,
        checkBudget: () -> Unit,
    ): Pair<List<ServerStorageUsage.Entry>, Boolean> {
        val pluginsByFolder = (plugins + ("AlraLio" to pluginDataDirectory)).entries
            .groupBy({ entry -> entry.value }, { entry -> entry.key })
        val names = pluginsByFolder.values.flatten().toSet()
        val data = mutableMapOf<String, Long>()
        val jars = mutableMapOf<String, MutableList<Long>>()
        val incomplete = mutableSetOf<String>()
        // Tracks which named folders the listing reached, so that a failed listing marks only the
        // unreached plugins as incomplete.
        val attributedFolders = mutableSetOf<String>()
        var complete = true
        var other = 0L
        // A subdirectory on another file store is never entered. It counts zero when unattributed
        // and makes its plugin incomplete when attributed.
        val store = Files.getFileStore(root)
        val scanOk = available {
            Files.newDirectoryStream(root).use { children ->
                for (child in children) {
                    checkBudget()
                    val name = pluginsByFolder[child]?.singleOrNull()?.also { attributedFolders += it }
                    val bytes = available {
                        val attrs = attributesIfPresent(child)
                        if (attrs == null) {
                            // An attributed folder that vanished, or that is not a directory on
                            // the same store, makes that plugin incomplete rather than zero-sized.
                            if (name != null) throw IOException("Plugin data directory disappeared")
                            0L
                        } else if (attrs.isDirectory && Files.getFileStore(child) == store) {
                            scanDirectory(child, checkBudget)
                        } else {
                            if (name != null) throw IOException("Plugin data directory unavailable")
                            attrs.takeIf(BasicFileAttributes::isRegularFile)?.size() ?: 0L
                        }
                    }
                    if (bytes == null) {
                        complete = false
                        name?.let(incomplete::add)
                    } else if (name != null) {
                        data[name] = bytes
                    } else {
                        // A non-empty file equal to pluginJar is always AlraLio's jar. Other
                        // jars are credited only when their descriptor names a known plugin. A jar
                        // declaring AlraLio is not credited while pluginJar is set.
                        val jarName = when {
                            child == pluginJar && bytes > 0 -> "AlraLio"
                            !child.toString().endsWith(".jar", ignoreCase = true) -> null
                            bytes !in 1..MAX_JAR_BYTES -> null
                            else -> available { declaredPluginName(child, names) }
                                ?.takeUnless { declared -> declared == "AlraLio" && pluginJar != null }
                        }
                        if (jarName == null) other += bytes else jars.getOrPut(jarName) { mutableListOf() }.add(bytes)
                    }
                }
            }
            // The flag turns false when the listing itself failed partway, including when the
            // budget ran out.
            true
        } != null
        if (!scanOk) {
            complete = false
            incomplete += names - attributedFolders
        }
        // Plugins with no data, no jar and no failure are left out. Example: data 4 096 plus one
        // jar of 1 000 gives 5 096 bytes. With two jars of 1 000, bytes is 4 096, jarBytes is null
        // and 2 000 is added to other. The other entry is built after this mapping, so it includes
        // those jars.
        return names.mapNotNull { name ->
            val dataBytes = data[name]
            val jarValues = jars[name].orEmpty()
            val jarBytes = jarValues.singleOrNull()
            if (jarBytes == null) other += jarValues.sum()
            if (dataBytes == null && jarBytes == null && name !in incomplete) return@mapNotNull null
            ServerStorageUsage.Entry(
                category = "plugin",
                name = name,
                bytes = (dataBytes ?: 0L) + (jarBytes ?: 0L),
                dataBytes = dataBytes,
                jarBytes = jarBytes,
                incomplete = name in incomplete,
            )
        }.sortedByDescending(ServerStorageUsage.Entry::bytes) +
            ServerStorageUsage.Entry("other", "", other) to complete
    }

    // Refuses to cross into another file store, so a mount inside a world fails that measurement.
    private fun scanDirectory(root: Path, checkBudget: () -> Unit): Long {
        val deadline = System.nanoTime() + DIRECTORY_BUDGET_NANOS
        return directoryBytes(root, sameFileStore = true) {
            checkBudget()
            if (System.nanoTime() - deadline >= 0) throw IOException("Directory scan budget exhausted")
        }
    }

    // Prefers paper-plugin.yml over plugin.yml. Reading one byte past the limit catches content
    // larger than its declared size. A name is returned only when exactly one top-level name line
    // matches and that name is in ownedNames.
    private fun declaredPluginName(jar: Path, ownedNames: Set<String>): String? {
        if (!attributes(jar).isRegularFile) return null
        return ZipFile(jar.toFile()).use { archive ->
            val descriptor = archive.getEntry("paper-plugin.yml")
                ?: archive.getEntry("plugin.yml") ?: return null
            if (descriptor.size !in 1..MAX_DESCRIPTOR_BYTES) return null
            val bytes = archive.getInputStream(descriptor).use { input ->
                input.readNBytes(MAX_DESCRIPTOR_BYTES + 1)
            }
            if (bytes.size > MAX_DESCRIPTOR_BYTES) return null
            bytes.decodeToString().lineSequence().mapNotNull { line ->
                PLUGIN_NAME.matchEntire(line)?.groupValues?.get(1)
            }.singleOrNull()?.takeIf { name -> name in ownedNames }
        }
    }

    // Sums regular-file sizes under root without following links. Any unreadable entry aborts the
    // walk with an IOException rather than being skipped; one removed meanwhile is passed over.
    // checkCancellation runs before every directory and every file, which is where budgets and
    // cancellation stop a walk.
    private fun directoryBytes(
        root: Path,
        sameFileStore: Boolean = false,
        checkCancellation: () -> Unit,
    ): Long {
        if (!attributes(root).isDirectory) throw IOException("Storage measurement root is not a directory")
        val fileStore = if (sameFileStore) Files.getFileStore(root) else null
        var bytes = 0L
        Files.walkFileTree(root, object : FileVisitor<Path> {
            override fun preVisitDirectory(
                directory: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult {
                checkCancellation()
                return if (fileStore != null && Files.getFileStore(directory) != fileStore) {
                    throw IOException("Directory left checked file store")
                } else {
                    FileVisitResult.CONTINUE
                }
            }

            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                checkCancellation()
                bytes += attributes.takeIf(BasicFileAttributes::isRegularFile)?.size() ?: 0L
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exception: IOException): FileVisitResult {
                // A file removed during the walk (SQLite's -wal and -shm files come and go) has no
                // size left to count.
                if (exception is NoSuchFileException) return FileVisitResult.CONTINUE
                throw exception
            }

            override fun postVisitDirectory(directory: Path, exception: IOException?): FileVisitResult {
                // Rethrows a failure from iterating the directory, and otherwise continues.
                throw exception ?: return FileVisitResult.CONTINUE
            }
        })
        return bytes
    }

    // Writes the whole current snapshot, not just the last measurement, into a temporary file in
    // the same directory and then moves it over the cache. When the move is atomic, restore sees
    // either the old file or the new one.
    private fun persist() {
        val properties = Properties().apply {
            setProperty("lastScanAt", checkNotNull(lastScanAt).toString())
            putMeasurement("server", latest.server)
            putMeasurement("alraLio", latest.alraLio)
            putMeasurement("alraLioData", latest.alraLioData)
            latest.breakdown?.let { breakdown ->
                setProperty("breakdown.at", breakdown.observedAtEpochMillis.toString())
                setProperty("breakdown.complete", breakdown.complete.toString())
                // Indices run from zero without gaps, because breakdown stops reading at the first
                // missing category.
                breakdown.entries.forEachIndexed { index, entry ->
                    val prefix = "breakdown.$index"
                    setProperty("$prefix.category", entry.category)
                    setProperty("$prefix.name", entry.name)
                    setProperty("$prefix.bytes", entry.bytes.toString())
                    entry.dataBytes?.let { setProperty("$prefix.data", it.toString()) }
                    entry.jarBytes?.let { setProperty("$prefix.jar", it.toString()) }
                    setProperty("$prefix.incomplete", entry.incomplete.toString())
                    putMeasurement("$prefix.previous", entry.previousMeasurement)
                }
            }
        }
        val temporary = Files.createTempFile(pluginDataDirectory, ".storage-usage-", ".tmp")
        try {
            Files.newOutputStream(temporary).use { output -> properties.store(output, null) }
            try {
                Files.move(
                    temporary,
                    cacheFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, cacheFile, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file is already gone, so this only removes a
            // leftover from a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    private fun Properties.putMeasurement(
        key: String,
        measurement: ServerStorageUsage.Measurement?,
    ) {
        measurement ?: return
        setProperty("$key.bytes", measurement.bytes.toString())
        setProperty("$key.observedAt", measurement.observedAtEpochMillis.toString())
    }

    // Restores a measurement only when both keys parse, the bytes are non-negative and the
    // timestamp is positive.
    private fun Properties.measurement(key: String): ServerStorageUsage.Measurement? {
        val bytes = getProperty("$key.bytes")?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val observedAt = getProperty("$key.observedAt")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        return ServerStorageUsage.Measurement(bytes, observedAt)
    }

    // Any missing header or unreadable entry byte count discards the whole breakdown. The loop
    // bound, the number of properties, exceeds the number of entries, so the break on a missing
    // category is what ends it. The data, jar and previous values parse leniently, and incomplete
    // defaults to false.
    private fun Properties.breakdown(): ServerStorageUsage.Breakdown? {
        val observedAt = getProperty("breakdown.at")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        val complete = getProperty("breakdown.complete")?.toBooleanStrictOrNull() ?: return null
        val entries = buildList {
            for (index in 0..this@breakdown.size) {
                val prefix = "breakdown.$index"
                val category = getProperty("$prefix.category") ?: break
                val bytes = getProperty("$prefix.bytes")?.toLongOrNull()?.takeIf { it >= 0 } ?: return null
                add(
                    ServerStorageUsage.Entry(
                        category = category,
                        name = getProperty("$prefix.name", ""),
                        bytes = bytes,
                        dataBytes = getProperty("$prefix.data")?.toLongOrNull(),
                        jarBytes = getProperty("$prefix.jar")?.toLongOrNull(),
                        incomplete = getProperty("$prefix.incomplete", "").toBoolean(),
                        previousMeasurement = measurement("$prefix.previous"),
                    ),
                )
            }
        }
        return ServerStorageUsage.Breakdown(observedAt, complete, entries.withCombinedOther())
    }

    // Folds every other and pluginOther entry into one trailing other entry holding their summed
    // bytes, and keeps the order of the rest. When there are none, no zero entry is added.
    private fun List<ServerStorageUsage.Entry>.withCombinedOther(): List<ServerStorageUsage.Entry> {
        val (others, retained) = partition { entry -> entry.category == "other" || entry.category == "pluginOther" }
        if (others.isEmpty()) return retained
        return retained + ServerStorageUsage.Entry("other", "", others.sumOf { entry -> entry.bytes })
    }

    // Links are never followed, so a link is neither a regular file nor a directory and counts
    // zero.
    private fun attributes(path: Path): BasicFileAttributes =
        Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)

    // Only a missing path yields null. Permission errors and other failures still propagate.
    private fun attributesIfPresent(path: Path): BasicFileAttributes? =
        try {
            attributes(path)
        } catch (_: NoSuchFileException) {
            null
        }

    // Yields null when the file system refuses the measurement.
    private inline fun <T> available(measure: () -> T): T? =
        try {
            // The function is inline, so suspending calls and returns inside the lambda work.
            // Cancellation is not caught here and still propagates.
            measure()
        } catch (_: IOException) {
            null
        } catch (_: DirectoryIteratorException) {
            null
        } catch (_: SecurityException) {
            null
        }
}
