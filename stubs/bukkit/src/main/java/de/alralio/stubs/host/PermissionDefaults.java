// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The permissions plug-ins declare in plugin.yml: each node's default and its children. */
final class PermissionDefaults {
    record Node(String name, String defaultValue, Map<String, Boolean> children) {
        boolean defaultFor(boolean op) {
            return switch (defaultValue) {
                case "true" -> true;
                case "false" -> false;
                case "notop", "not op", "!op", "not_op", "isnotop", "isnotoperator", "!operator", "notoperator" -> !op;
                default -> op;
            };
        }
    }

    private final Map<String, Node> nodes = new java.util.concurrent.ConcurrentHashMap<>();

    void register(Map<String, Map<String, Object>> declared) {
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            Object def = entry.getValue().get("default");
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (entry.getValue().get("children") instanceof Map<?, ?> map) {
                map.forEach((child, value) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(value)));
            } else if (entry.getValue().get("children") instanceof java.util.List<?> list) {
                list.forEach(child -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true));
            }
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            nodes.put(name, new Node(name, def == null ? "op" : def.toString().toLowerCase(Locale.ROOT), children));
        }
    }

    Node get(String name) {
        return nodes.get(name);
    }

    Iterable<Node> all() {
        return nodes.values();
    }
}
