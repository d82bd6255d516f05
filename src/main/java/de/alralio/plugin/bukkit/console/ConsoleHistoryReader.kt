/*
 * Serves the server console's log history in pages, reading backward from the newest line into
 * older rotated logs. A call turns an opaque cursor into a file and byte offset. It then pulls raw
 * lines newest first, either from plain files through a FileChannel or from gzip archives
 * decompressed into memory. Each line is parsed, the page is reversed to oldest first, and
 * stack-trace continuation lines are folded into the entry before them. Every page's cursor names
 * its oldest line, so the next call continues just above it. Decompressed archives sit in a small
 * LRU cache shared across calls under its own lock, and scan, line, message and time limits
 * surface as truncated flags instead of errors.
 */
package de.alralio.plugin.bukkit.console

import de.alralio.protocol.console.ConsoleHistoryPagePayload
import de.alralio.protocol.console.ConsoleLogEntryPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPInputStream
import kotlin.math.max

/**
 * The state kept between calls is the archive cache and its byte count; all file work runs on the
 * IO dispatcher through read.
 */
internal class ConsoleHistoryReader(serverRoot: Path) {

    /**
     * offset is the byte position where the oldest returned line starts, used as the exclusive end
     * of the next backward read.
     */
    private data class Cursor(
        val fileName: String,
        val generation: String,
        val offset: Long,
    )

    private data class LogFile(
        val name: String,
        val path: Path,
        val generation: String,
        val compressed: Boolean,
    )

    /**
     * startOffset counts decompressed bytes for archives and also forms the entry id.
     */
    private data class RawLine(
        val startOffset: Long,
        val text: String,
        val truncated: Boolean,
    )

    /**
     * hasMore is set once lineLimit lines were collected; gap means the read stopped before the
     * file start or could not read the file at all.
     */
    private data class ReadBatch(
        val linesNewestFirst: List<RawLine>,
        val hasMore: Boolean,
        val gap: Boolean = false,
    )

    /**
     * Normalized so the startsWith check in logFiles compares against a canonical prefix.
     */
    private val logsDirectory = serverRoot.resolve("logs").toAbsolutePath().normalize()
    /**
     * Access-ordered map keyed by generation: each lookup moves an entry to the end, so the first
     * entry is the least recently used.
     */
    private val archiveCache = object : LinkedHashMap<String, ByteArray>(
        MAX_ARCHIVE_CACHE_ENTRIES,
        0.75f,
        true,
    ) {}
    /**
     * Changed only while holding the archiveCache lock.
     */
    private var archiveCacheBytes = 0

    /**
     * Exceptions from readOnIo, such as a bad limit or malformed cursor, reach the caller.
     */
    suspend fun read(cursor: String?, limit: Int): ConsoleHistoryPagePayload {
        return withContext(Dispatchers.IO) {
            readOnIo(cursor, limit)
        }
    }

    private fun readOnIo(cursorToken: String?, limit: Int): ConsoleHistoryPagePayload {
        // Limits outside 1..200 throw IllegalArgumentException rather than returning an empty
        // page.
        require(limit in 1..MAX_PAGE_SIZE)
        val files = try {
            logFiles()
        } catch (_: IOException) {
            // An unlistable directory gives an empty truncated page, while a missing one gives a
            // plain empty page.
            return ConsoleHistoryPagePayload(emptyList(), hasMore = false, gap = true)
        }
        if (files.isEmpty()) {
            return ConsoleHistoryPagePayload(emptyList(), hasMore = false)
        }
        // A malformed token makes decodeCursor throw IllegalArgumentException, which is not caught
        // here.
        val decodedCursor = cursorToken?.let(::decodeCursor)
        // Without a cursor the read starts at the last index, which the sort in logFiles gives to
        // latest.log when it exists.
        val fileIndex = if (decodedCursor == null) {
            files.lastIndex
        } else {
            val exact = files.indexOfFirst {
                it.name == decodedCursor.fileName && it.generation == decodedCursor.generation
            }
            if (exact >= 0) {
                exact
            } else {
                // A file renamed since the cursor was issued keeps its generation, so reading
                // continues in it at the stored offset.
                val generationMatch = files.indexOfFirst { it.generation == decodedCursor.generation }
                if (generationMatch < 0) {
                    // No file with that generation means the position cannot be placed, so paging
                    // ends with a truncated page.
                    return ConsoleHistoryPagePayload(emptyList(), hasMore = false, gap = true)
                } else {
                    generationMatch
                }
            }
        }
        val selectedFile = files[fileIndex]
        // For archives this is the decompressed length, -1 when the archive breaks the limits; any
        // exception here also ends the page as truncated.
        val startFileSize = runCatching { fileSize(selectedFile) }.getOrNull()
            ?: return ConsoleHistoryPagePayload(emptyList(), hasMore = false, gap = true)
        if (startFileSize < 0) {
            return ConsoleHistoryPagePayload(emptyList(), hasMore = false, gap = true)
        }
        // A cursor resumes at its offset; a fresh read of latest.log stops after the last newline
        // so a half-written line is skipped; other files are read to their full size.
        val effectiveEnd = when {
            decodedCursor != null -> decodedCursor.offset
            selectedFile.name == "latest.log" -> completeEndOffset(selectedFile, startFileSize)
                ?: return ConsoleHistoryPagePayload(emptyList(), hasMore = false, gap = true)
            else -> startFileSize
        }
        // An offset past the current size means the file shrank or changed under the cursor.
        if (effectiveEnd > startFileSize) {
            return ConsoleHistoryPagePayload(emptyList(), hasMore = false, gap = true)
        }

        // Each line keeps its file because one page may span several files and parsing needs the
        // file's generation.
        val rawLines = mutableListOf<Pair<LogFile, RawLine>>()
        var currentIndex = fileIndex
        var currentEnd = effectiveEnd
        var suppliedMore = false
        var truncated = false
        // Collects up to limit + 1 lines; the extra one only proves that more history exists and
        // is dropped by the take below.
        while (currentIndex >= 0 && rawLines.size <= limit) {
            val file = files[currentIndex]
            val batch = try {
                readBackward(file, currentEnd, limit + 1 - rawLines.size)
            } catch (_: IOException) {
                truncated = true
                break
            }
            batch.linesNewestFirst.forEach { rawLines += file to it }
            // A gap stops the walk so lines on both sides of unread bytes never share a page.
            if (batch.gap) {
                truncated = true
                break
            }
            if (batch.hasMore) {
                suppliedMore = true
                break
            }
            currentIndex -= 1
            if (currentIndex >= 0) {
                // An older file is read from its end; if its size cannot be found the page is cut
                // there.
                currentEnd = runCatching { fileSize(files[currentIndex]) }.getOrNull() ?: -1
                if (currentEnd < 0) {
                    truncated = true
                    break
                }
            }
        }

        val selected = rawLines.take(limit)
        val hasMore = rawLines.size > limit || suppliedMore
        // Example: limit 50 and 51 collected lines give a cursor at the start of the 50th line, so
        // the 51st is read again as the newest line of the next page.
        val nextCursor = if (hasMore && selected.isNotEmpty()) {
            val oldest = selected.last()
            encodeCursor(
                Cursor(
                    fileName = oldest.first.name,
                    generation = oldest.first.generation,
                    offset = oldest.second.startOffset,
                ),
            )
        } else {
            null
        }
        // Lines were gathered newest first; the reversed view gives chronological order before
        // stack traces are merged.
        val entries = selected.asReversed().map { (file, line) -> parseLine(file, line) }
        return ConsoleHistoryPagePayload(
            entries = mergeStackTraceLines(entries),
            nextCursor = nextCursor,
            hasMore = hasMore,
            gap = truncated,
        )
    }

    private fun logFiles(): List<LogFile> {
        if (!Files.isDirectory(logsDirectory)) {
            return emptyList()
        }
        // Sorting puts latest.log last and the rest in lexical name order, so readOnIo walks
        // toward older files by lowering the index.
        return Files.newDirectoryStream(logsDirectory).use { stream ->
            stream
                .mapNotNull { path ->
                    val name = path.fileName.toString()
                    when {
                        !Files.isRegularFile(path) -> null
                        name == "latest.log" -> name
                        ROTATED_LOG_PATTERN.matches(name) -> name
                        else -> null
                    }
                }
                .sortedWith(compareBy<String> { it == "latest.log" }.thenBy { it })
                .mapNotNull { name ->
                    val path = logsDirectory.resolve(name).normalize()
                    // Drops any name that would resolve outside logsDirectory after normalization.
                    if (!path.startsWith(logsDirectory)) {
                        return@mapNotNull null
                    }
                    LogFile(
                        name = name,
                        path = path,
                        generation = generation(path),
                        compressed = name.endsWith(".gz"),
                    )
                }
        }
    }

    // Identifies a file by its file key (or creation time) so renamed logs keep their cursor.
    private fun generation(path: Path): String {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
        val identity = attributes.fileKey()?.toString() ?: attributes.creationTime().toMillis().toString()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(StandardCharsets.UTF_8))
        // Keeps the first 16 digest bytes as 32 lowercase hex digits, the exact form
        // GENERATION_PATTERN demands of a cursor.
        return digest.take(16).joinToString(separator = "") { "%02x".format(it) }
    }

    private fun fileSize(file: LogFile): Long {
        if (file.compressed) {
            // Archive offsets index decompressed bytes, so their size must be the decompressed
            // length.
            return compressedBytes(file)?.size?.toLong() ?: -1
        }
        return Files.size(file.path)
    }

    // Returns the offset just after the last newline, skipping a line that is still being written.
    private fun completeEndOffset(file: LogFile, initialEnd: Long): Long? {
        if (initialEnd == 0L) {
            return 0L
        }
        FileChannel.open(file.path, StandardOpenOption.READ).use { channel ->
            var position = initialEnd
            // Looks back at most MAX_SCAN_BYTES; no newline in that window yields null and an
            // empty truncated page.
            val stopAt = max(0L, position - MAX_SCAN_BYTES)
            val buffer = ByteBuffer.allocate(READ_BLOCK_BYTES)
            while (position > stopAt) {
                val blockStart = max(stopAt, position - buffer.capacity())
                buffer.clear()
                buffer.limit((position - blockStart).toInt())
                channel.position(blockStart)
                val read = channel.read(buffer)
                if (read <= 0) {
                    return null
                }
                position = blockStart
                for (i in (read - 1) downTo 0) {
                    if (buffer.array()[i] == '\n'.code.toByte()) {
                        // Example: initialEnd 100 with the last newline at byte 89 returns 90,
                        // leaving out bytes 90..99.
                        return blockStart + i + 1L
                    }
                }
            }
        }
        return null
    }

    private fun readBackward(file: LogFile, endOffset: Long, lineLimit: Int): ReadBatch {
        if (file.compressed) {
            // An archive over the size or time limits is reported as a gap, which stops the page.
            val bytes = compressedBytes(file) ?: return ReadBatch(emptyList(), false, gap = true)
            return readBytesBackward(bytes, endOffset, lineLimit)
        }
        return FileChannel.open(file.path, StandardOpenOption.READ).use { channel ->
            readChannelBackward(channel, endOffset, lineLimit)
        }
    }

    private fun readChannelBackward(
        channel: FileChannel,
        endOffset: Long,
        lineLimit: Int,
    ): ReadBatch {
        val size = channel.size()
        // An end past the channel size means the cursor no longer fits this file.
        if (endOffset > size) {
            return ReadBatch(emptyList(), false, gap = true)
        }
        var lineEnd = endOffset
        // Skips the newline just before the end so scanning starts inside the last line; a cursor
        // offset is either 0 or just after such a newline.
        if (lineEnd > 0) {
            val lastByte = ByteBuffer.allocate(1)
            channel.position(lineEnd - 1)
            channel.read(lastByte)
            if (lastByte.array()[0] == '\n'.code.toByte()) {
                lineEnd -= 1
            }
        }

        var position = lineEnd
        var scanned = 0
        val lines = mutableListOf<RawLine>()
        // Bytes are appended in reverse while walking backward; addLine restores their order.
        var lineBytes = ByteArrayOutputStream()
        var lineTruncated = false
        val buffer = ByteBuffer.allocate(READ_BLOCK_BYTES)

        while (position > 0 && lines.size < lineLimit && scanned < MAX_SCAN_BYTES) {
            val blockStart = max(0L, position - buffer.capacity())
            buffer.clear()
            // Caps the read so a block never covers bytes at or beyond position, which were
            // already scanned.
            buffer.limit((position - blockStart).toInt())
            channel.position(blockStart)
            val read = channel.read(buffer)
            if (read <= 0) {
                break
            }
            scanned += read
            position = blockStart
            for (i in (read - 1) downTo 0) {
                val fileOffset = blockStart + i
                val value = buffer.array()[i]
                if (value == '\n'.code.toByte()) {
                    // The line spans from just after this newline to lineEnd, the byte before the
                    // previously found newline.
                    addLine(lines, fileOffset + 1, lineEnd, lineBytes, lineTruncated)
                    lineBytes = ByteArrayOutputStream()
                    lineTruncated = false
                    lineEnd = fileOffset
                    // Leaves only the inner loop; the outer loop condition then ends the scan.
                    if (lines.size >= lineLimit) {
                        break
                    }
                } else if (lineBytes.size() < MAX_LINE_BYTES) {
                    lineBytes.write(value.toInt())
                } else {
                    lineTruncated = true
                }
            }
        }

        // The file's first line has no newline before it, so it is added on reaching offset 0; an
        // empty remainder adds nothing.
        if (position == 0L && lines.size < lineLimit && lineBytes.size() > 0) {
            addLine(lines, 0L, lineEnd, lineBytes, lineTruncated)
        }
        // Gap only when the scan budget ran out before offset 0.
        val truncated = position > 0 && scanned >= MAX_SCAN_BYTES
        // hasMore is true whenever lineLimit lines were found, even if the file start was reached
        // at the same moment.
        return ReadBatch(lines, lines.size >= lineLimit, truncated)
    }

    /**
     * Same backward scan over decompressed archive bytes; offsets fit in Int because decompression
     * stops at 32 MiB.
     */
    private fun readBytesBackward(bytes: ByteArray, endOffset: Long, lineLimit: Int): ReadBatch {
        if (endOffset > bytes.size) {
            return ReadBatch(emptyList(), false, gap = true)
        }
        var lineEnd = endOffset.toInt()
        if (lineEnd > 0 && bytes[lineEnd - 1] == '\n'.code.toByte()) {
            lineEnd -= 1
        }
        var position = lineEnd
        var scanned = 0
        val lines = mutableListOf<RawLine>()
        var lineBytes = ByteArrayOutputStream()
        var lineTruncated = false

        while (position > 0 && lines.size < lineLimit && scanned < MAX_SCAN_BYTES) {
            // Stepping by READ_BLOCK_BYTES makes scanned grow as in readChannelBackward, so the
            // same budget applies.
            val blockStart = max(0, position - READ_BLOCK_BYTES)
            val blockLength = position - blockStart
            scanned += blockLength
            position = blockStart
            for (i in (blockLength - 1) downTo 0) {
                val fileOffset = blockStart + i
                val value = bytes[fileOffset]
                if (value == '\n'.code.toByte()) {
                    addLine(lines, fileOffset + 1L, lineEnd.toLong(), lineBytes, lineTruncated)
                    lineBytes = ByteArrayOutputStream()
                    lineTruncated = false
                    lineEnd = fileOffset
                    if (lines.size >= lineLimit) {
                        break
                    }
                } else if (lineBytes.size() < MAX_LINE_BYTES) {
                    lineBytes.write(value.toInt())
                } else {
                    lineTruncated = true
                }
            }
        }
        if (position == 0 && lines.size < lineLimit && lineBytes.size() > 0) {
            addLine(lines, 0L, lineEnd.toLong(), lineBytes, lineTruncated)
        }
        val truncated = position > 0 && scanned >= MAX_SCAN_BYTES
        return ReadBatch(lines, lines.size >= lineLimit, truncated)
    }

    private fun addLine(
        lines: MutableList<RawLine>,
        startOffset: Long,
        lineEnd: Long,
        bytes: ByteArrayOutputStream,
        alreadyTruncated: Boolean,
    ) {
        // MAX_LINES_PER_READ is one above MAX_PAGE_SIZE, room for a full page plus the look-ahead
        // line; further lines are dropped.
        if (lines.size >= MAX_LINES_PER_READ) {
            return
        }
        // Reversal restores forward order, then a trailing carriage return is removed so CRLF
        // lines read like LF lines.
        var lineBytes = bytes.toByteArray().reversedArray()
        if (lineBytes.lastOrNull() == '\r'.code.toByte()) {
            lineBytes = lineBytes.dropLast(1).toByteArray()
        }
        // Uses the real span, not the kept bytes: a line from offset 100 to 40100 spans 40000
        // bytes and is flagged though only 32768 were kept.
        val originalByteLength = lineEnd - startOffset
        lines += RawLine(
            text = String(lineBytes, StandardCharsets.UTF_8),
            startOffset = startOffset,
            truncated = alreadyTruncated || originalByteLength > MAX_LINE_BYTES,
        )
    }

    private fun parseLine(file: LogFile, line: RawLine): ConsoleLogEntryPayload {
        // The three-bracket pattern is tried first, and the group numbers for level and logger
        // differ between the two patterns.
        val spigot = SPIGOT_LOG_PATTERN.matchEntire(line.text)
        val paper = spigot ?: PAPER_LOG_PATTERN.matchEntire(line.text)
        val timestamp = paper?.groupValues?.get(1)
        // Example: "[12:00:00] [Server thread/INFO]: Done" matches only the second pattern, giving
        // message "[12:00:00] Done", level INFO and logger "Server thread"; unmatched lines keep
        // their text with null level and logger.
        val message = if (paper != null) {
            "[$timestamp] ${paper.groupValues[4]}"
        } else {
            line.text
        }
        val level = paper?.groupValues?.getOrNull(if (spigot != null) 2 else 3)
            ?.takeIf(String::isNotEmpty)
        val logger = paper?.groupValues?.getOrNull(if (spigot != null) 3 else 2)
            ?.takeIf(String::isNotEmpty)
        // Generation plus start offset keeps a line's id the same across pages and file renames.
        return ConsoleLogEntryPayload(
            id = "${file.generation}:${line.startOffset}",
            message = message.take(MAX_MESSAGE_CHARS),
            level = level,
            logger = logger,
            truncated = line.truncated || message.length > MAX_MESSAGE_CHARS,
        )
    }

    /**
     * Works on the oldest-first list, so continuations attach to the entry above; a continuation
     * first on the page stays separate.
     */
    private fun mergeStackTraceLines(entries: List<ConsoleLogEntryPayload>): List<ConsoleLogEntryPayload> {
        val merged = mutableListOf<ConsoleLogEntryPayload>()
        entries.forEach { entry ->
            val previous = merged.lastOrNull()
            // Parsed messages begin with "[", so only unmatched lines can be continuations;
            // consecutive ones all join the same entry because the merged entry stays last.
            if (previous != null && isStackTraceContinuation(entry.message)) {
                val stackTrace = previous.stackTrace.orEmpty()
                    .let { if (it.isEmpty()) entry.message else "$it\n${entry.message}" }
                // The accumulated trace is cut to MAX_STACK_TRACE_CHARS each time, and the entry
                // is flagged if any part was cut.
                merged[merged.lastIndex] = previous.copy(
                    stackTrace = stackTrace.take(MAX_STACK_TRACE_CHARS),
                    truncated = previous.truncated || entry.truncated ||
                        stackTrace.length > MAX_STACK_TRACE_CHARS,
                )
            } else {
                merged += entry
            }
        }
        return merged
    }

    private fun isStackTraceContinuation(message: String): Boolean {
        val line = message.trimStart('\t')
        return line.startsWith("Caused by:") ||
            line.startsWith("Suppressed:") ||
            line.startsWith("at ") ||
            line.startsWith("... ")
    }

    private fun compressedBytes(file: LogFile): ByteArray? {
        // Lookup and insert hold the lock, but decompression runs outside it, so one slow archive
        // does not hold up other callers.
        synchronized(archiveCache) {
            archiveCache[file.generation]?.let { return it }
        }
        // Archives over 16 MiB compressed are refused before decompressing.
        if (Files.size(file.path) > MAX_COMPRESSED_BYTES) {
            return null
        }
        val startedAt = System.nanoTime()
        val output = ByteArrayOutputStream()
        Files.newInputStream(file.path).use { raw ->
            GZIPInputStream(raw).use { input ->
                val buffer = ByteArray(READ_BLOCK_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // Output over 32 MiB or more than two seconds of work returns null, and nothing is
                    // cached.
                    if (output.size() + read > MAX_DECOMPRESSED_BYTES ||
                        System.nanoTime() - startedAt > MAX_DECOMPRESSION_NANOS
                    ) {
                        return null
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
        val bytes = output.toByteArray()
        synchronized(archiveCache) {
            // Evicts least recently used archives until a slot and enough of the 64 MiB budget are
            // free.
            while (archiveCache.size >= MAX_ARCHIVE_CACHE_ENTRIES ||
                archiveCacheBytes + bytes.size > MAX_ARCHIVE_CACHE_BYTES
            ) {
                val eldest = archiveCache.entries.firstOrNull() ?: break
                archiveCacheBytes -= eldest.value.size
                archiveCache.remove(eldest.key)
            }
            if (bytes.size <= MAX_ARCHIVE_CACHE_BYTES) {
                archiveCache.put(file.generation, bytes)?.let { archiveCacheBytes -= it.size }
                archiveCacheBytes += bytes.size
            }
        }
        return bytes
    }

    /**
     * Example: offset 1234 in latest.log gives "latest.log|<32 hex digits>|1234", URL-safe Base64
     * without padding, so the token needs no URL escaping.
     */
    private fun encodeCursor(cursor: Cursor): String {
        val value = "${cursor.fileName}|${cursor.generation}|${cursor.offset}"
        return Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(value.toByteArray(StandardCharsets.UTF_8))
    }

    private fun decodeCursor(encoded: String): Cursor {
        // Invalid Base64 also throws IllegalArgumentException from the decoder.
        require(encoded.length <= MAX_CURSOR_CHARS)
        val decoded = String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)
        val parts = decoded.split('|')
        // Accepted names cannot contain '|', so the split yields exactly the three fields written
        // by encodeCursor.
        require(parts.size == 3 && (parts[0] == "latest.log" || ROTATED_LOG_PATTERN.matches(parts[0])))
        require(GENERATION_PATTERN.matches(parts[1]))
        val offset = parts[2].toLongOrNull() ?: throw IllegalArgumentException("Invalid console history cursor.")
        require(offset >= 0)
        return Cursor(parts[0], parts[1], offset)
    }

    private companion object {
        val ROTATED_LOG_PATTERN = Regex("""\d{4}-\d{2}-\d{2}-\d+\.log(?:\.gz)?""")
        val GENERATION_PATTERN = Regex("""[0-9a-f]{32}""")
        val SPIGOT_LOG_PATTERN = Regex("""^\[([^]]+)] \[([^]]+)] \[([^]]+)] (.*)$""")
        val PAPER_LOG_PATTERN = Regex("""^\[([^]]+)] \[([^]/]+)/([^]]+)](?::)? (.*)$""")
        const val READ_BLOCK_BYTES = 8192
        const val MAX_SCAN_BYTES = 2 * 1024 * 1024
        const val MAX_LINE_BYTES = 32 * 1024
        const val MAX_LINES_PER_READ = 201
        const val MAX_PAGE_SIZE = 200
        const val MAX_MESSAGE_CHARS = 8192
        const val MAX_STACK_TRACE_CHARS = 16 * 1024
        const val MAX_CURSOR_CHARS = 2048
        const val MAX_COMPRESSED_BYTES = 16L * 1024 * 1024
        const val MAX_DECOMPRESSED_BYTES = 32 * 1024 * 1024
        const val MAX_DECOMPRESSION_NANOS = 2_000_000_000L
        const val MAX_ARCHIVE_CACHE_ENTRIES = 2
        const val MAX_ARCHIVE_CACHE_BYTES = 64 * 1024 * 1024
        const val NEWLINE = '\n'.code.toByte()
        const val CARRIAGE_RETURN = '\r'.code.toByte()
    }
}
