/*
 * Lists the two environments, serialized as the lowercase SerialName strings rather than the
 * constant names.
 */
package de.alralio.centralapi.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ApnsEnvironment {
  @SerialName("development")
  DEVELOPMENT,

  @SerialName("production")
  PRODUCTION,
}
