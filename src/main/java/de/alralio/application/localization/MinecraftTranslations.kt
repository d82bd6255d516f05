/*
 * Lets a translation lookup be passed as a lambda, while None answers null for every locale, key
 * and argument list.
 */
package de.alralio.application.localization

/** Translates Minecraft translation keys for a locale; returns null when no translation is available. */
fun interface MinecraftTranslations {
    fun translate(locale: String?, key: String, arguments: List<String>): String?

    object None : MinecraftTranslations {
        override fun translate(locale: String?, key: String, arguments: List<String>): String? = null
    }
}
