/*
 * Serializable pair of possible answers to a death notification, encoded by constant name.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
enum class DeathNotificationAnswer {
    ENCOURAGE,
    TEASE,
}
