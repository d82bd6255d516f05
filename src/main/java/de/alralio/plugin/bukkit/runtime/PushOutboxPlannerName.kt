/*
 * Exposes the server profile name as a suspending call, asking the profile service anew on each
 * invocation.
 */
package de.alralio.plugin.bukkit.runtime

import de.alralio.application.server.profile.ServerProfileService

internal class PushOutboxPlannerName(
    private val serverProfileService: ServerProfileService
) {
    suspend operator fun invoke(): String = serverProfileService.name()
}
