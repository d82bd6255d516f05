/*
 * Lists app store environments; kotlinx serialization encodes each constant by its lowercase
 * SerialName, not its Kotlin name.
 */
package de.alralio.centralapi.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AppStoreEnvironment {
    @SerialName("production") PRODUCTION,
    @SerialName("sandbox") SANDBOX,
    @SerialName("xcode") XCODE,
}
