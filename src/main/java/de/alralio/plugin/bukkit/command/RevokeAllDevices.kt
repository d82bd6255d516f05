/*
 * Revokes and disconnects each device in turn, tallying results; one device's exception goes to
 * onFailure and the loop moves on to the next.
 */
package de.alralio.plugin.bukkit.command

import java.util.concurrent.CancellationException

internal class RevokeAllDevices(
    private val revoke: suspend (String) -> Boolean,
    private val disconnect: suspend (String) -> Unit,
    private val onFailure: (String, Exception) -> Unit,
) {
    data class Result(
        val revoked: Int,
        val failed: Int,
    )

    suspend fun execute(deviceIds: Set<String>): Result {
        var revoked = 0
        var failed = 0
        deviceIds.forEach { deviceId ->
            try {
                // A false result counts as neither revoked nor failed, and disconnect still runs.
                if (revoke(deviceId)) {
                    revoked++
                }
                disconnect(deviceId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed++
                onFailure(deviceId, error)
            }
        }
        return Result(revoked, failed)
    }
}
