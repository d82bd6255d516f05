// Stand-in for the Bukkit API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dot-separated paths, read from and written to a file. */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws IOException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        for (int read; (read = reader.read(buffer)) >= 0; ) {
            builder.append(buffer, 0, read);
        }
        loadFromString(builder.toString());
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public FileConfiguration getDefaults() {
        return defaults;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(root, "", deep, keys);
        return keys;
    }

    /**
     * This returns false for a section, because get returns null for maps, whereas Bukkit's
     * contains is true for an existing section.
     */
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return lookup(root, path) != null;
    }

    public Object get(String path) {
        Object value = lookup(root, path);
        if (value == null && defaults != null) {
            value = defaults.get(path);
        }
        // A section yields null here, whereas Bukkit's get returns it as a ConfigurationSection.
        return value instanceof Map ? null : value;
    }

    public Object get(String path, Object def) {
        Object value = lookup(root, path);
        return value == null || value instanceof Map ? def : value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        // The path separator is always a dot here, whereas Bukkit lets options().pathSeparator()
        // change it.
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }

    public String getString(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getInt(path, def instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getBoolean(path, def instanceof Boolean bool && bool);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean bool ? bool : def;
    }

    @SuppressWarnings("unchecked")
    private static Object lookup(Map<String, Object> section, String path) {
        Object current = section;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof Map) {
                collectKeys((Map<String, Object>) entry.getValue(), key + ".", true, keys);
            }
        }
    }
}
