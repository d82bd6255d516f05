/*
 * Holds a watch's catch-up snapshot together with its live entry channel. close runs the teardown
 * supplied by the creator, which in ConsoleCaptureStream unregisters the channel if it is still
 * current and closes it.
 */
package de.alralio.apptransport.protocol.console

import de.alralio.protocol.console.ConsoleLogEntryPayload
import de.alralio.protocol.console.ConsoleSnapshotPayload
import kotlinx.coroutines.channels.ReceiveChannel

/** Snapshot plus tear-down ownership for one watcher-scoped console subscription. */
class ConsoleWatchSubscription(
    val snapshot: ConsoleSnapshotPayload,
    val entries: ReceiveChannel<ConsoleLogEntryPayload>,
    private val closeSubscription: () -> Unit,
) : AutoCloseable {
    override fun close(): Unit = closeSubscription()
}
