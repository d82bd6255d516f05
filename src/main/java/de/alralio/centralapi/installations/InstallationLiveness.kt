/*
 * Lists the three liveness states an installation can be in, each serialized under a lowercase
 * name.
 */
package de.alralio.centralapi.installations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Operational state of an installation. */
@Serializable
enum class InstallationLiveness {
    /**
     * JSON uses these lowercase strings, so renaming a constant keeps the wire format unchanged.
     */
    @SerialName("online")
    ONLINE,
    @SerialName("stale")
    STALE,
    @SerialName("offline")
    OFFLINE
}
