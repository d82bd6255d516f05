/*
 * Checks that JSON text has the shape of a client message and extracts its version, request id and
 * type, returning null when any check fails.
 */
package de.alralio.apptransport.ktor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

data class UnknownClientEnvelope(
    val protocolVersion: Int,
    val requestId: String,
    val type: String
) {
    companion object {
        fun parse(json: Json, text: String): UnknownClientEnvelope? {
            val element = json.parseToJsonElement(text)
            val fields = element as? JsonObject ?: return null
            val expectedFields = setOf("protocolVersion", "requestId", "type", "payload")
            // When ignoreUnknownKeys is off, any key outside the four expected ones rejects the
            // message. When it is on, extra keys pass.
            if (!json.configuration.ignoreUnknownKeys &&
                fields.keys.any { field -> field !in expectedFields }
            ) {
                return null
            }
            val protocolVersion = fields["protocolVersion"]
                ?.let { value -> value as? JsonPrimitive }
                ?.intOrNull ?: return null
            val requestId = parseString(fields, "requestId") ?: return null
            val type = parseString(fields, "type") ?: return null
            // The payload must be present as a JSON string, but its content is not kept.
            parseString(fields, "payload") ?: return null
            return UnknownClientEnvelope(protocolVersion, requestId, type)
        }

        private fun parseString(fields: JsonObject, key: String): String? {
            val value = fields[key] as? JsonPrimitive ?: return null
            // Numbers, booleans and null are primitives but not strings, so they count as missing.
            // For example, "requestId": 7 yields null.
            return if (value.isString) value.content else null
        }
    }
}
