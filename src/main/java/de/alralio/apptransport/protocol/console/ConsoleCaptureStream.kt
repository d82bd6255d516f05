/*
 * Keeps recent server console lines in a bounded in-memory buffer and pushes each new line to
 * per-connection channels. capture gives each line the next sequence number, shortens its fields
 * and appends it. It then drops the oldest lines until both the count limit and the byte limit
 * hold, and offers the line to every subscriber without waiting. watch registers a channel and
 * builds a catch-up snapshot from the lines still held, flagging a gap when the caller's resume
 * point cannot be met. One lock guards the deque, byte total, sequence and subscriber map.
 */
package de.alralio.apptransport.protocol.console

import de.alralio.protocol.console.ConsoleLogEntryPayload
import de.alralio.protocol.console.ConsoleSnapshotPayload
import de.alralio.protocol.console.WatchConsolePayload
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/** In-memory server console ring buffer with bounded catch-up and bounded subscriber channels. */
class ConsoleCaptureStream(
    private val maxEntries: Int = MAX_ENTRIES,
    private val maxBytes: Int = MAX_BYTES,
    private val subscriberCapacity: Int = SUBSCRIBER_CAPACITY,
    val streamId: String = UUID.randomUUID().toString(),
) {
    private val lock = Any()
    private val entries = ArrayDeque<BufferedEntry>()
    private val subscribers = linkedMapOf<String, Channel<ConsoleLogEntryPayload>>()
    private var bufferedBytes = 0
    private var sequence: Long = 0

    init {
        // Every limit must be positive; a zero would empty the buffer or any channel on each call.
        require(maxEntries > 0)
        require(maxBytes > 0)
        require(subscriberCapacity > 0)
    }

    fun capture(
        message: String,
        observedAtEpochMillis: Long,
        level: String,
        logger: String,
        stackTrace: String?,
    ) {
        synchronized(lock) {
            sequence += 1L
            val currentSequence = sequence
            val boundedMessage = message.take(MAX_MESSAGE_CHARS)
            val boundedStack = stackTrace?.take(MAX_STACK_TRACE_CHARS)
            val entry = ConsoleLogEntryPayload(
                id = "$streamId:$currentSequence",
                message = boundedMessage,
                streamId = streamId,
                sequence = currentSequence,
                observedAtEpochMillis = observedAtEpochMillis,
                level = level.take(MAX_LEVEL_CHARS),
                logger = logger.take(MAX_LOGGER_CHARS),
                stackTrace = boundedStack,
                truncated = boundedMessage.length != message.length ||
                    (stackTrace != null && boundedStack?.length != stackTrace.length),
            )
            val size = estimatedUtf8Bytes(entry)
            entries.addLast(BufferedEntry(entry, size))
            bufferedBytes += size
            // Each entry counts at least 128 bytes, so the loop always shrinks the total and stops
            // by the time the deque is empty.
            while (entries.size > maxEntries || bufferedBytes > maxBytes) {
                bufferedBytes -= entries.removeFirst().size
            }
            // trySend never suspends while the lock is held; with DROP_OLDEST, a full subscriber
            // loses its oldest queued line instead of blocking capture.
            subscribers.values.forEach { subscriber -> subscriber.trySend(entry) }
        }
    }

    fun watch(connectionId: String, request: WatchConsolePayload): ConsoleWatchSubscription = synchronized(lock) {
        val channel = Channel<ConsoleLogEntryPayload>(
            capacity = subscriberCapacity,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        // A second watch on the same connection replaces the first and closes its channel.
        subscribers.put(connectionId, channel)?.close()
        val newestSequence = sequence
        val retained = entries.map { it.payload }
        val oldest = retained.firstOrNull()?.sequence
        val explicitCatchUp = request.streamId != null || request.afterSequence != null
        val sameStream = request.streamId == streamId
        val requestedAfter = request.afterSequence ?: -1L
        val canResume = sameStream && request.afterSequence != null && requestedAfter <= newestSequence
        val missedRetained = canResume && oldest != null && requestedAfter < oldest - 1L
        // With no streamId and no afterSequence, no gap is ever reported.
        val gap = explicitCatchUp && (!canResume || missedRetained)
        // An entry with a null sequence counts as newer than any resume point.
        val resumable = retained.filter { entry -> (entry.sequence ?: Long.MAX_VALUE) > requestedAfter }
        val snapshotEntries = when {
            canResume && !missedRetained -> resumable.takeLast(MAX_SNAPSHOT_ENTRIES)
            else -> retained.takeLast(MAX_SNAPSHOT_ENTRIES)
        }
        // Resuming with more than 200 lines pending sends only the newest 200, so it is also
        // reported as a gap.
        val truncated = canResume && resumable.size > MAX_SNAPSHOT_ENTRIES
        ConsoleWatchSubscription(
            snapshot = ConsoleSnapshotPayload(
                streamId = streamId,
                highWatermark = newestSequence,
                gap = gap || truncated,
                entries = snapshotEntries,
            ),
            entries = channel,
            closeSubscription = {
                synchronized(lock) {
                    // The two-argument remove only unregisters this exact channel, so closing a
                    // replaced subscription leaves the newer watch on that connection in place.
                    subscribers.remove(connectionId, channel)
                    channel.close()
                }
            },
        )
    }

    fun unwatch(connectionId: String) {
        synchronized(lock) { subscribers.remove(connectionId)?.close() }
    }

    /**
     * Upper-bound estimate at 4 bytes per character plus 128 overhead; e.g. id 40, message 100,
     * logger 20, level 4 gives 40+400+80+16+128 = 664.
     */
    private fun estimatedUtf8Bytes(entry: ConsoleLogEntryPayload): Int =
        entry.id.length + entry.message.length * 4 +
            (entry.stackTrace?.length ?: 0) * 4 +
            (entry.logger?.length ?: 0) * 4 +
            (entry.level?.length ?: 0) * 4 + 128

    private data class BufferedEntry(val payload: ConsoleLogEntryPayload, val size: Int)

    private companion object {
        const val MAX_ENTRIES = 5_000
        const val MAX_BYTES = 5 * 1024 * 1024
        const val SUBSCRIBER_CAPACITY = 512
        const val MAX_SNAPSHOT_ENTRIES = 200
        const val MAX_MESSAGE_CHARS = 8_192
        const val MAX_STACK_TRACE_CHARS = 16_384
        const val MAX_LOGGER_CHARS = 256
        const val MAX_LEVEL_CHARS = 32
    }
}
