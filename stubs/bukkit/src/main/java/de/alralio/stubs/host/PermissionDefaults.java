// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.permissions.PermissionDefault;

/** The permissions plug-ins declare in plugin.yml: each node's default and its children. */
final class PermissionDefaults {
    record Node(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        boolean defaultFor(boolean op) {
            return defaultValue.getValue(op);
        }
    }

    private static PermissionDefault parse(String value) {
        return switch (value) {
            case "true" -> PermissionDefault.TRUE;
            case "false" -> PermissionDefault.FALSE;
            case "notop", "not op", "!op", "not_op", "isnotop", "isnotoperator", "!operator", "notoperator" -> PermissionDefault.NOT_OP;
            default -> PermissionDefault.OP;
        };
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
            nodes.put(name, new Node(name, parse(def == null ? "op" : def.toString().toLowerCase(Locale.ROOT)), children));
        }
    }

    Node get(String name) {
        return nodes.get(name);
    }

    Iterable<Node> all() {
        return nodes.values();
    }
}
