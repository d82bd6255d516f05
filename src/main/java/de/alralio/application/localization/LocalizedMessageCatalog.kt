/*
 * Loads one properties catalog per supported language when constructed, then formats keyed
 * messages for a client locale. It looks the key up in the mapped language first, falls back to
 * English, and fills the pattern with MessageFormat.
 */
package de.alralio.application.localization

import java.io.InputStreamReader
import java.text.MessageFormat
import java.util.Locale
import java.util.Properties
import kotlin.text.Charsets

/** Message catalog loaded from per-language properties files on the class path. */
class LocalizedMessageCatalog(
    resourcePrefix: String,
    classLoader: ClassLoader = LocalizedMessageCatalog::class.java.classLoader,
) {
    /**
     * Every language file must exist, or construction throws IllegalArgumentException. For
     * example, the prefix push-i18n/messages with GERMAN gives push-i18n/messages_de.properties.
     */
    private val catalogs = SupportedLanguage.entries.associateWith { language ->
        val path = "${resourcePrefix}_${language.resourceSuffix}.properties"
        val stream = requireNotNull(classLoader.getResourceAsStream(path)) { "Missing localization catalog: $path" }
        // The file is read as UTF-8 rather than the ISO-8859-1 that Properties uses for streams,
        // so Chinese text loads intact.
        Properties().also { properties -> InputStreamReader(stream, Charsets.UTF_8).use(properties::load) }
    }

    fun text(locale: String?, key: String, vararg arguments: Any?): String {
        val language = SupportedLanguage.fromMinecraftLocale(locale)
        // The key must exist in English even when another language is asked for.
        val fallback = requireNotNull(catalogs.getValue(SupportedLanguage.ENGLISH).getProperty(key)) { "Missing English localization key: $key" }
        val pattern = catalogs.getValue(language).getProperty(key) ?: fallback
        return MessageFormat(pattern, formatLocale(language)).format(arguments)
    }

    private fun formatLocale(language: SupportedLanguage) = when (language) {
        SupportedLanguage.ENGLISH -> Locale.ENGLISH
        SupportedLanguage.GERMAN -> Locale.GERMAN
        SupportedLanguage.SIMPLIFIED_CHINESE -> Locale.SIMPLIFIED_CHINESE
    }
}
