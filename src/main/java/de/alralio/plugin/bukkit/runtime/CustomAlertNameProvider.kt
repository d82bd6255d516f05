/*
 * Supplies the server profile's name as the alert name, read again on every call.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.profile.ServerProfileService

internal class CustomAlertNameProvider(
    private val serverProfileService: ServerProfileService,
) {
    suspend operator fun invoke(): String = serverProfileService.name()
}
