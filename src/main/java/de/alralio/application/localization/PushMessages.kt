/*
 * Formats push texts from the push-i18n/messages catalogs by default, spreading the arguments so
 * MessageFormat gets them one by one.
 */
package de.alralio.application.localization

/** Localized texts for push messages. */
class PushMessages(
    private val catalog: LocalizedMessageCatalog = LocalizedMessageCatalog("push-i18n/messages"),
) {
    fun text(locale: String?, key: String, vararg arguments: Any): String = catalog.text(locale, key, *arguments)
}
