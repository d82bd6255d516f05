/*
 * Shared helpers for the SQLite notification repository. They map a preference kind to its
 * per-player override column, and convert Booleans to and from the stored integer 1/0 form, with
 * SQL NULL standing for no value.
 */
package de.alralio.persistence.notifications

import de.alralio.application.notifications.preferences.NotificationPreferenceKind

import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * Only the five player-level kinds have an override column; every other kind yields null, which
 * save uses to skip it.
 */
internal val NotificationPreferenceKind.overrideColumn: String?
    get() = when (this) {
        NotificationPreferenceKind.PLAYER_JOINED -> "player_joined_enabled"
        NotificationPreferenceKind.PLAYER_LEFT -> "player_left_enabled"
        NotificationPreferenceKind.PLAYER_DIED -> "player_died_enabled"
        NotificationPreferenceKind.PLAYER_KICKED -> "player_kicked_enabled"
        NotificationPreferenceKind.PRIVATE_MESSAGE -> "private_message_enabled"
        else -> null
    }

internal fun Boolean.toInt(): Int = if (this) 1 else 0

internal fun PreparedStatement.setNullableBoolean(index: Int, value: Boolean?) {
    // NULL is typed as INTEGER to match how non-null values are written.
    if (value == null) setNull(index, java.sql.Types.INTEGER) else setInt(index, value.toInt())
}

internal fun ResultSet.nullableBoolean(column: String): Boolean? {
    // getInt returns 0 for SQL NULL, so wasNull has to be checked right after it to tell NULL
    // apart from a stored 0.
    val raw = getInt(column)
    return if (wasNull()) null else raw != 0
}
