// Stand-in for the Bukkit API, written for this project.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String apiVersion;
    private final List<String> authors;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        // This stub reads only these keys; Bukkit also reads keys such as depend, softdepend,
        // loadbefore, load and prefix.
        Map<String, Object> map = (Map<String, Object>) loaded;
        name = required(map, "name");
        // The name keeps its spaces in this stub; Bukkit replaces each space with an underscore
        // after this check.
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        // This stub accepts a main class inside the org.bukkit package; Bukkit rejects one with an
        // InvalidDescriptionException.
        main = required(map, "main");
        version = required(map, "version");
        description = map.get("description") == null ? null : map.get("description").toString();
        apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(map.get("author").toString());
        }
        if (map.get("authors") instanceof List<?> list) {
            list.forEach(author -> authorList.add(String.valueOf(author)));
        }
        authors = Collections.unmodifiableList(authorList);
        commands = sections(map.get("commands"), "commands");
        permissions = sections(map.get("permissions"), "permissions");
    }

    private static String required(Map<String, Object> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object value, String what) throws InvalidDescriptionException {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value == null) {
            return result;
        }
        if (!(value instanceof Map)) {
            throw new InvalidDescriptionException(what + " are of wrong type");
        }
        for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
            Map<String, Object> section = new LinkedHashMap<>();
            if (entry.getValue() instanceof Map<?, ?> child) {
                child.forEach((k, v) -> section.put(String.valueOf(k), v));
            }
            result.put(String.valueOf(entry.getKey()), section);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** The raw permissions section: node name to its properties (description, default, children). */
    public Map<String, Map<String, Object>> getRawPermissions() {
        return permissions;
    }
}
