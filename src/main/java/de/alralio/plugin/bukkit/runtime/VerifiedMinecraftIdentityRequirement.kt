/*
 * A verified Minecraft identity is required and met only when the server runs in online mode.
 */
package de.alralio.plugin.bukkit.runtime

internal object VerifiedMinecraftIdentityRequirement {
    fun isSatisfiedBy(onlineMode: Boolean): Boolean =
        onlineMode
}
