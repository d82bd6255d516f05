/*
 * Bans a player by storing a ban record, then revokes, notifies and disconnects each of the
 * player's active devices, and unbans by ending the stored ban. Storage and device lookup failures
 * are logged and rethrown, so a ban that was never stored never touches devices. Per-device
 * failures are only counted. Coroutine cancellation is always rethrown untouched rather than
 * logged as a failure.
 */
package de.alralio.application.security.bans

import de.alralio.application.security.devices.DeviceRepositoryInterface
import de.alralio.application.security.devices.DeviceRevocationService
import de.alralio.domain.player.UserId
import de.alralio.observability.DiagnosticCategory
import de.alralio.observability.DiagnosticEvent
import de.alralio.observability.DiagnosticsLevel
import de.alralio.observability.DiagnosticsLoggerInterface
import de.alralio.observability.NoOpDiagnosticsLogger
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException

class PlayerBanService(
    private val bans: PlayerBanRepositoryInterface,
    private val devices: DeviceRepositoryInterface,
    private val revocation: DeviceRevocationService,
    private val disconnectDevice: suspend (String) -> Unit,
    private val clock: Clock = Clock.systemUTC(),
    private val diagnostics: DiagnosticsLoggerInterface = NoOpDiagnosticsLogger,
    private val notifyBanned: suspend (String) -> Unit = {},
) {
    // alreadyBanned is true when the store reported no new ban. revokedDevices counts only
    // revocations that returned true, and failedDevices counts devices whose steps threw.
    data class BanResult(val alreadyBanned: Boolean, val revokedDevices: Int, val failedDevices: Int)

    fun isBanned(userId: UserId): Boolean = bans.isBanned(userId)
    fun bannedUserIds(): Set<UserId> = bans.activeUserIds()

    suspend fun ban(userId: UserId, playerName: String?, bannedBy: UserId?): BanResult {
        /**
         * start returns whether a new ban was stored. The audit event below is recorded only in
         * that case, but devices are processed either way.
         */
        val started = try {
            bans.start(PlayerBan(UUID.randomUUID().toString(), userId, playerName, clock.instant(), bannedBy))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(DiagnosticEvent(DiagnosticsLevel.ERROR, DiagnosticCategory.PERSISTENCE, "player_ban_store_failed", fields = mapOf("userId" to userId.value), throwable = cause))
            throw cause
        }
        if (started) record("player_banned", userId, bannedBy)
        var revoked = 0
        var failed = 0
        val remaining = try {
            // Every active device is loaded and then filtered in memory by userId.
            devices.activeDevices().filter { it.userId == userId }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(DiagnosticEvent(DiagnosticsLevel.ERROR, DiagnosticCategory.PERSISTENCE, "player_ban_device_lookup_failed", fields = mapOf("userId" to userId.value), throwable = cause))
            throw cause
        }
        // A failing device is counted and logged; the remaining devices are still processed.
        for (device in remaining) {
            try {
                // If revoke returns false, the device is not counted as revoked, yet it is still
                // notified and disconnected.
                if (revocation.revoke(device.id, REVOCATION_REASON)) revoked++
                notify(device.id)
                disconnectDevice(device.id)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                failed++
                diagnostics.record(DiagnosticEvent(DiagnosticsLevel.ERROR, DiagnosticCategory.SECURITY_AUTHENTICATION, "player_ban_device_revocation_failed", fields = mapOf("userId" to userId.value, "deviceId" to device.id), throwable = cause))
            }
        }
        /**
         * Example: a player already banned, with three devices where revoke returns true, false
         * and throws, gives BanResult(true, 1, 1).
         */
        return BanResult(!started, revoked, failed)
    }

    // Returns the store's answer, so false means no active ban was ended and nothing is logged.
    suspend fun unban(userId: UserId, unbannedBy: UserId?): Boolean {
        val ended = try {
            bans.end(userId, clock.instant(), unbannedBy)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(DiagnosticEvent(DiagnosticsLevel.ERROR, DiagnosticCategory.PERSISTENCE, "player_unban_store_failed", fields = mapOf("userId" to userId.value), throwable = cause))
            throw cause
        }
        if (ended) record("player_unbanned", userId, unbannedBy)
        return ended
    }

    // Swallows every non-cancellation error as a warning, so a failed notice never stops the ban.
    private suspend fun notify(deviceId: String) {
        try {
            notifyBanned(deviceId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnostics.record(DiagnosticEvent(DiagnosticsLevel.WARN, DiagnosticCategory.SECURITY_AUTHENTICATION, "player_ban_notice_failed", fields = mapOf("deviceId" to deviceId), throwable = cause))
        }
    }

    // A null actor is logged as the console actor.
    private fun record(name: String, userId: UserId, actor: UserId?) = diagnostics.record(DiagnosticEvent(DiagnosticsLevel.INFO, DiagnosticCategory.SECURITY_AUTHENTICATION, name, fields = mapOf("userId" to userId.value, "actor" to (actor?.value ?: CONSOLE_ACTOR))))

    private companion object {
        const val REVOCATION_REASON = "Player banned from AlraLio"
        const val CONSOLE_ACTOR = "console"
    }
}
