/*
 * Serializable response body that carries only the current push quota status.
 */
package de.alralio.centralapi.push

import kotlinx.serialization.Serializable

@Serializable
public data class PushNotificationAdmissionResponse(
  val quota: PushQuotaStatus,
)
