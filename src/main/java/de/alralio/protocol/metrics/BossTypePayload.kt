/*
 * Serializable list of boss kinds; each constant is encoded by its name.
 */
package de.alralio.protocol.metrics

import kotlinx.serialization.Serializable

@Serializable
enum class BossTypePayload {
    WITHER,
    ENDER_DRAGON,
}
