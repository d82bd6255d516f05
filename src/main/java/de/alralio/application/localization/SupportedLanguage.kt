/*
 * Maps Minecraft locale codes onto the three catalog languages, each carrying the suffix of its
 * properties file.
 */
package de.alralio.application.localization

import java.util.Locale

enum class SupportedLanguage(val resourceSuffix: String) {
    ENGLISH("en"),
    GERMAN("de"),
    SIMPLIFIED_CHINESE("zh_CN"),
    ;

    companion object {
        fun fromMinecraftLocale(locale: String?): SupportedLanguage {
            // Null, blank and unknown codes become ENGLISH. For example, " de-AT " normalizes to
            // de_at and gives GERMAN, while zh_tw gives ENGLISH.
            val normalized = locale?.trim()?.replace('-', '_')?.lowercase(Locale.ROOT).orEmpty()
            return when {
                normalized == "de" || normalized.startsWith("de_") -> GERMAN
                normalized == "zh" || normalized == "zh_cn" || normalized == "zh_sg" ||
                    normalized == "zh_hans" || normalized.startsWith("zh_hans_") -> SIMPLIFIED_CHINESE
                else -> ENGLISH
            }
        }
    }
}
