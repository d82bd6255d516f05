/*
 * Turns a stored server event into its wire payload. It copies the raw event fields and adds a
 * title, detail and summary that a localizer derives from the event for the requested locale.
 */
package de.alralio.apptransport.protocol.server

import de.alralio.application.localization.MinecraftTranslations
import de.alralio.application.server.events.ServerEventLocalizer
import de.alralio.domain.events.ServerEventRecord
import de.alralio.protocol.server.ServerEventPayload

class ServerEventPayloadMapper(
    translations: MinecraftTranslations = MinecraftTranslations.None,
) {
    /**
     * One localizer is built per mapper from the given translations and is reused for every event.
     */
    private val localizer = ServerEventLocalizer(translations)

    fun payload(event: ServerEventRecord, locale: String): ServerEventPayload {
        val localized = localizer.localize(event, locale)
        return ServerEventPayload(
            id = event.id,
            type = event.type.name,
            occurredAtEpochMillis = event.occurredAtEpochMillis,
            playerId = event.playerId?.value,
            playerName = event.playerName,
            worldName = event.worldName,
            details = event.details,
            title = localized.title,
            detail = localized.detail,
            summary = localized.summary,
        )
    }
}
