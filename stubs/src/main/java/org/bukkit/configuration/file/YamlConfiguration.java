// Stand-in for the server API (Bukkit).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        if (values.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        return new Yaml(options).dump(values);
    }

    /** Replaces the values with those of the YAML text. */
    public void loadFromString(String text) {
        map.clear();
        // Malformed YAML, or a top level that is not a map, throws an unchecked exception here,
        // where Bukkit's loadFromString declares the checked InvalidConfigurationException.
        Object data = new Yaml().load(text);
        if (data instanceof Map<?, ?> values) {
            putAll(values);
        } else if (data != null) {
            throw new IllegalArgumentException("The top level of the YAML is not a map");
        }
    }

    /** Reads a UTF-8 file; a missing or unreadable file gives an empty configuration (reported on stderr). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                System.err.println("[SEVERE] Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            System.err.println("[SEVERE] Cannot load configuration from reader: " + e);
        }
        return config;
    }
}
