/*
 * Supplies what a viewer sees in place of a blocked player's content: a localized chat placeholder
 * text, and a copy of an event with its chat text removed.
 */
package de.alralio.application.blocking

import de.alralio.application.localization.LocalizedMessageCatalog
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType

internal object BlockedContent {
    private val catalog = LocalizedMessageCatalog("event-i18n/messages")

    fun chatPlaceholder(locale: String?): String =
        catalog.text(locale, "chat.blocked_sender")

    // Player chat events lose their message text; all other events pass through unchanged.
    fun maskEvent(event: ServerEventRecord): ServerEventRecord =
        if (event.type == ServerEventType.PLAYER_CHAT) {
            // Map minus a key builds a new map, so the original record's details stay untouched,
            // and a missing key is harmless.
            event.copy(details = event.details - "message")
        } else {
            event
        }
}
