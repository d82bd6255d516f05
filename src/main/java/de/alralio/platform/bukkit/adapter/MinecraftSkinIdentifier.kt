/*
 * Gives the lowercased 64-digit hex texture hash from the last path segment of a
 * textures.minecraft.net URL, or null for any other host or shape.
 */
package de.alralio.platform.bukkit.adapter

import java.net.URL
import kotlin.text.Regex

object MinecraftSkinIdentifier {
    private val textureHash = Regex("[0-9a-fA-F]{64}")

    fun from(textureUrl: URL?): String? {
        textureUrl ?: return null
        if (!textureUrl.host.equals("textures.minecraft.net", ignoreCase = true)) return null
        val candidate = textureUrl.path.substringAfterLast('/').takeIf(textureHash::matches)
            ?: return null
        return candidate.lowercase()
    }
}
