/*
 * Serializable pair of possible answers to a join notification, encoded by constant name.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
enum class JoinNotificationAnswer {
    JOINING_SOON,
    NOT_JOINING_SOON,
}
