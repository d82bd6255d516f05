/*
 * SQL EXISTS fragment that is true when player p has an unrevoked paired device holding an
 * encryption key.
 */
package de.alralio.persistence.messaging

internal const val HAS_ACTIVE_DEVICE_EXPRESSION: String =
    "EXISTS (" +
        "SELECT 1 FROM paired_devices d " +
        "WHERE d.user_id = p.player_id " +
        "AND d.revoked_at_epoch_millis IS NULL " +
        "AND d.device_encryption_public_key IS NOT NULL" +
        ")"
