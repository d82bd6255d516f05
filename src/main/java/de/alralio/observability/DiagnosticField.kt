/*
 * Shared key strings for DiagnosticEvent.fields, so producers use the same names.
 * DiagnosticEventPolicy decides redaction from these key spellings, case-insensitively, so
 * renaming a key can change whether its value is masked.
 */
package de.alralio.observability

/** Standard field names for diagnostic metadata. */
object DiagnosticField {
  const val ACTOR_USER_ID: String = "actorUserId"
  const val ALERT_ID: String = "alertId"
  const val CONNECTION_ID: String = "connectionId"
  const val DATABASE: String = "database"
  const val DEVICE_ID: String = "deviceId"
  const val ENDPOINT: String = "endpoint"
  const val ERROR_CODE: String = "errorCode"
  const val ERROR_TYPE: String = "errorType"
  const val EVENT_ID: String = "eventId"
  const val EVENT_TYPE: String = "eventType"
  const val HOST: String = "host"
  /**
   * "keyalias" matches no sensitive fragment, because "privatekey" must appear whole, so alias
   * values stay visible.
   */
  const val KEY_ALIAS: String = "keyAlias"
  const val MAP_ID: String = "mapId"
  const val MESSAGE_TYPE: String = "messageType"
  const val NEW_VALUE: String = "newValue"
  const val OLD_VALUE: String = "oldValue"
  const val PAIRING_REQUEST_ID: String = "pairingRequestId"
  /**
   * "payloadbytes" is neither an exact sensitive name nor contains a fragment, so this count is
   * never redacted.
   */
  const val PAYLOAD_BYTES: String = "payloadBytes"
  const val PLATFORM: String = "platform"
  const val PLAYER_ID: String = "playerId"
  const val PORT: String = "port"
  const val REASON: String = "reason"
  const val RECIPIENT_COUNT: String = "recipientCount"
  const val REQUEST_ID: String = "requestId"
  const val ROLE: String = "role"
  const val SENDER_USER_ID: String = "senderUserId"
  const val TARGET_USER_COUNT: String = "targetUserCount"
  const val TARGET_USER_ID: String = "targetUserId"
  const val TIMEOUT_MILLIS: String = "timeoutMillis"
  const val USER_ID: String = "userId"
}
