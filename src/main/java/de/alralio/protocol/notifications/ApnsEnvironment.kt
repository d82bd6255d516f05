/*
 * Serializable choice between Apple's sandbox and production push environments, encoded by
 * constant name.
 */
package de.alralio.protocol.notifications

import kotlinx.serialization.Serializable

@Serializable
enum class ApnsEnvironment {
    SANDBOX,
    PRODUCTION,
}
