// Stand-in for the Bukkit API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        return root.isEmpty() ? "" : yaml.dump(root);
    }

    /**
     * Unlike Bukkit, which raises InvalidConfigurationException for malformed YAML or a top level
     * that is not a map, this stub reports both as IOException.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (RuntimeException ex) {
            throw new IOException("Invalid YAML: " + ex.getMessage(), ex);
        }
        root.clear();
        if (loaded instanceof Map<?, ?> map) {
            copy((Map<Object, Object>) map, root);
        } else if (loaded != null) {
            throw new IOException("Top level is not a Map.");
        }
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<Object, Object> from, Map<String, Object> to) {
        for (Map.Entry<Object, Object> entry : from.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                // Nested maps stay plain LinkedHashMaps here, where Bukkit turns each into a
                // ConfigurationSection.
                Map<String, Object> section = new LinkedHashMap<>();
                copy((Map<Object, Object>) child, section);
                value = section;
            }
            to.put(String.valueOf(entry.getKey()), value);
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // A missing file reads as an empty configuration.
        } catch (IOException ex) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException ex) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
