/*
 * Returns the server profile's name, asking the profile service again on every call rather than
 * keeping a copy.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.profile.ServerProfileService

internal class PrivateMessageSenderName(
    private val serverProfileService: ServerProfileService
) {
    suspend operator fun invoke(): String = serverProfileService.name()
}
