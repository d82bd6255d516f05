/*
 * Wraps the bridge's death-notification reply as a callable object: invoking it passes all five
 * arguments through unchanged and returns the bridge's Boolean result.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.domain.player.UserId
import de.alralio.platform.bukkit.adapter.BukkitGamePlatformBridge

internal class DeathReplyServiceFunction(
    private val bridge: BukkitGamePlatformBridge,
) {
    suspend operator fun invoke(
        userId: UserId,
        timestamp: Long,
        reason: String,
        broadcast: Boolean,
        level: Int,
    ): Boolean = bridge.sendDeathNotificationReply(userId, timestamp, reason, broadcast, level)
}
