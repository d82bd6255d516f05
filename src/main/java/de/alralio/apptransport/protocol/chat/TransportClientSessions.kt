/*
 * Delivers chat messages and server events to connected transport sessions, tailoring each
 * recipient's copy to whether that recipient blocks the player involved. Both publish methods
 * first collect the owners blocking that player, then hand the session registry two callbacks: one
 * yields a key per owner and locale, the other builds that owner's JSON envelope. Blockers receive
 * placeholder chat text or a masked event instead of the real content. The companion builder turns
 * a domain chat message into its wire payload.
 */
package de.alralio.apptransport.protocol.chat

import de.alralio.application.blocking.BlockedContent
import de.alralio.application.blocking.PlayerBlockPolicy
import de.alralio.application.chat.ClientSessionsInterface
import de.alralio.application.localization.MinecraftTranslations
import de.alralio.application.server.events.ServerEventPublisherInterface
import de.alralio.apptransport.connection.TransportSessionRegistry
import de.alralio.apptransport.protocol.server.ServerEventPayloadMapper
import de.alralio.domain.events.ServerEventRecord
import de.alralio.domain.events.ServerEventType
import de.alralio.domain.messaging.ChatMessage
import de.alralio.protocol.MessageType
import de.alralio.protocol.ServerEnvelope
import de.alralio.protocol.chat.ChatMessageOrigin
import de.alralio.protocol.chat.ChatMessagePayload
import de.alralio.protocol.server.ServerEventPayload
import kotlinx.serialization.json.Json

class TransportClientSessions(
    private val sessions: TransportSessionRegistry,
    internal val json: Json = Json,
    translations: MinecraftTranslations = MinecraftTranslations.None,
    private val blocks: PlayerBlockPolicy = PlayerBlockPolicy.none,
) : ClientSessionsInterface,
    ServerEventPublisherInterface {

    /**
     * Built once from the constructor's translations and reused by every event publish to render
     * payloads for a given locale.
     */
    internal val eventMapper = ServerEventPayloadMapper(translations)

    override suspend fun publish(message: ChatMessage, excludingConnectionId: String?) {
        // The blocker set is computed once per message, so both callbacks test membership against
        // the same snapshot.
        val blockers = blocks.ownersBlocking(message.sender)
        // Non-blockers all return an empty key regardless of locale, while blockers get "blocked:"
        // plus their locale, because only the placeholder text varies by locale.
        sessions.broadcastPersonalized(
            variantKey = { ownerUserId, locale ->
                if (ownerUserId in blockers) {
                    "blocked:$locale"
                } else {
                    ""
                }
            },
            envelopeFor = { ownerUserId, locale ->
                ServerEnvelope(
                    2,
                    null,
                    MessageType.CHAT_MESSAGE,
                    json.encodeToString<ChatMessagePayload>(
                        chatPayload(
                            message = message,
                            blockedForLocale = locale.takeIf {
                                // Only blockers get a non-null value here, which makes chatPayload
                                // swap in the placeholder and mark the payload blocked.
                                ownerUserId in blockers
                            },
                        ),
                    ),
                )
            },
            excludingConnectionId = excludingConnectionId,
        )
    }

    override suspend fun publish(event: ServerEventRecord) {
        // Events without a player cannot be blocked, so the set is empty and every recipient gets
        // the unmasked event.
        val blockers = event.playerId?.let { blocks.ownersBlocking(it) } ?: emptySet()
        sessions.broadcastPersonalized(
            variantKey = { ownerUserId, locale ->
                when {
                    // Branch order matters: non-blockers keep their plain locale, blocking owners
                    // get null for custom alerts, and any other event gets a "blocked:" key, e.g.
                    // "de" becomes "blocked:de".
                    ownerUserId !in blockers -> locale
                    event.type == ServerEventType.CUSTOM_ALERT -> null
                    else -> "blocked:$locale"
                }
            },
            envelopeFor = { ownerUserId, locale ->
                ServerEnvelope(
                    2,
                    null,
                    MessageType.SERVER_EVENT,
                    json.encodeToString<ServerEventPayload>(
                        eventMapper.payload(
                            event = event.takeUnless { ownerUserId in blockers }
                                ?: BlockedContent.maskEvent(event),
                            locale = locale,
                        ),
                    ),
                )
            },
            onlyUserIds = event.audienceUserIds,
        )
    }

    companion object {
        /**
         * The blocked flag is either true or null, never false. valueOf throws
         * IllegalArgumentException when the origin's name has no matching ChatMessageOrigin
         * constant.
         */
        fun chatPayload(
            message: ChatMessage,
            blockedForLocale: String?,
        ) = ChatMessagePayload(
            messageId = message.id,
            senderUserId = message.sender.value,
            senderUsername = message.senderUsername,
            text = blockedForLocale?.let(BlockedContent::chatPlaceholder) ?: message.text,
            sentAtEpochMillis = message.sentAtEpochMillis,
            origin = ChatMessageOrigin.valueOf(message.origin.name),
            senderBlocked = blockedForLocale?.let { true },
        )
    }
}
