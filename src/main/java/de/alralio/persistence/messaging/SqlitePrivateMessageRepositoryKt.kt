/*
 * SQL condition, with the viewer id bound to ?, matching messages sent to the viewer while an
 * active block on the sender exists.
 */
package de.alralio.persistence.messaging

private const val WITHHELD_FROM_VIEWER = "(" +
    "m.recipient_user_id = ? AND EXISTS (" +
    "SELECT 1 FROM player_blocks b " +
    "WHERE b.owner_user_id = m.recipient_user_id " +
    "AND b.blocked_user_id = m.sender_user_id " +
    "AND b.unblocked_at_epoch_millis IS NULL " +
    "AND m.sent_at_epoch_millis >= b.blocked_at_epoch_millis" +
    ")" +
    ")"
