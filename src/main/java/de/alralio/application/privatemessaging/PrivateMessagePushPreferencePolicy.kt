/*
 * Defines a suspending yes-or-no check per recipient and sender pair; AllowPrivateMessagePushes
 * answers yes for every pair.
 */
package de.alralio.application.privatemessaging

import de.alralio.domain.player.UserId

/**
 * Entscheidet, ob für eine private Nachricht vom Absender an den Empfänger
 * ein Push gesendet werden darf.
 */
interface PrivateMessagePushPreferencePolicy {
    suspend fun allows(
        recipientUserId: UserId,
        senderUserId: UserId,
    ): Boolean
}
