/*
 * Lists the console operations the transport calls: paged history, live watch and unwatch keyed by
 * connection id, and command execution and status lookup tied to a paired device. watch and
 * unwatch match ConsoleCaptureStream's signatures and do not suspend; the other three suspend.
 */
package de.alralio.apptransport.protocol.console

import de.alralio.application.security.devices.PairedDevice
import de.alralio.protocol.console.ConsoleCommandStatusPayload
import de.alralio.protocol.console.ConsoleHistoryPagePayload
import de.alralio.protocol.console.ExecuteConsoleCommandPayload
import de.alralio.protocol.console.GetConsoleHistoryPayload
import de.alralio.protocol.console.WatchConsolePayload

/** Console behavior consumed by the transport. */
interface ConsoleServiceInterface {
    suspend fun history(request: GetConsoleHistoryPayload): ConsoleHistoryPagePayload
    fun watch(connectionId: String, request: WatchConsolePayload): ConsoleWatchSubscription
    fun unwatch(connectionId: String)
    suspend fun execute(device: PairedDevice, request: ExecuteConsoleCommandPayload): ConsoleCommandStatusPayload
    suspend fun commandStatus(device: PairedDevice, executionId: String): ConsoleCommandStatusPayload
}
