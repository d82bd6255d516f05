/*
 * Stand-in for the central service, written from the plug-in's centralclient/ calls: reading the JSON
 * bodies the client sends (a missing or mistyped field is a 400) and writing the answers. Answers carry
 * only the fields of the client's DTOs (centralapi/), because the client decodes them strictly.
 */
package de.alralio.stubs.central;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;

final class Json {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {}

    static JsonNode parse(byte[] body) {
        try {
            JsonNode node = MAPPER.readTree(body);
            if (node != null && node.isObject()) return node;
        } catch (IOException e) {
            // Falls through to the refusal below.
        }
        throw new Refusal(400, "the body is not a JSON object");
    }

    static ObjectNode object() {
        return MAPPER.createObjectNode();
    }

    static String write(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A non-blank string field. */
    static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new Refusal(400, "missing text field " + field);
        }
        return value.asText();
    }

    /** A string field that may be missing or null. */
    static String optionalText(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) return null;
        if (!value.isTextual()) throw new Refusal(400, "field " + field + " is not text");
        return value.asText();
    }

    static long number(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isIntegralNumber()) throw new Refusal(400, "missing number field " + field);
        return value.asLong();
    }

    /** An array field with between min and max elements. */
    static JsonNode array(JsonNode node, String field, int min, int max) {
        JsonNode value = node.get(field);
        if (value == null || !value.isArray() || value.size() < min || value.size() > max) {
            throw new Refusal(400, "field " + field + " must be an array of " + min + " to " + max + " entries");
        }
        return value;
    }
}
