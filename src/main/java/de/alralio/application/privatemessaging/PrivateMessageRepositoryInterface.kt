/*
 * Declares the suspending storage contract for private messages. Writes store a message together
 * with its encrypted body, key wraps and push outbox deliveries. Reads return per-device views as
 * conversation lists or per-peer history, filtered by the caller's readable key targets. Paging
 * uses a sent-at time paired with a message id as the cursor.
 */
package de.alralio.application.privatemessaging

import de.alralio.application.push.PushOutboxDelivery
import de.alralio.domain.messaging.EncryptedMessageBody
import de.alralio.domain.messaging.MessageKeyTarget
import de.alralio.domain.messaging.MessageKeyWrap
import de.alralio.domain.messaging.PrivateConversation
import de.alralio.domain.messaging.PrivateMessage
import de.alralio.domain.messaging.PrivateMessageForDevice
import de.alralio.domain.player.UserId

interface PrivateMessageRepositoryInterface {
    /**
     * Returns null when nothing is stored for this sender user, device and client message id. A
     * found message is shaped for the given readable targets. appendOnce takes the same identity,
     * but it may be null there.
     */
    suspend fun findSent(
        identity: PrivateMessageSendIdentity,
        readableTargets: List<MessageKeyTarget>,
    ): PrivateMessageForDevice?
    suspend fun appendOnce(
        message: PrivateMessage,
        body: EncryptedMessageBody,
        wraps: List<MessageKeyWrap>,
        pushDeliveries: List<PushOutboxDelivery>,
        identity: PrivateMessageSendIdentity?,
        senderReadableTargets: List<MessageKeyTarget> = emptyList(),
    ): PrivateMessageAppendResult
    suspend fun append(message: PrivateMessage, body: EncryptedMessageBody, wraps: List<MessageKeyWrap>, pushDeliveries: List<PushOutboxDelivery>)
    suspend fun conversations(
        userId: UserId,
        readableTargets: List<MessageKeyTarget>,
        beforeSentAtEpochMillis: Long?,
        beforeMessageId: String?,
        limit: Int,
        sourceTargets: Set<MessageKeyTarget.User> = emptySet(),
        includeLockedHistory: Boolean = false,
    ): List<PrivateConversation>
    /**
     * The default body returns an empty set, so an implementation that does not override it
     * reports no locked targets.
     */
    suspend fun lockedTargets(
        userId: UserId,
        peerUserId: UserId,
        readableTargets: List<MessageKeyTarget>,
    ): Set<MessageKeyTarget.User> = emptySet()
    suspend fun history(
        userId: UserId,
        readableTargets: List<MessageKeyTarget>,
        peerUserId: UserId,
        beforeSentAtEpochMillis: Long?,
        beforeMessageId: String?,
        limit: Int,
    ): List<PrivateMessageForDevice>
}
