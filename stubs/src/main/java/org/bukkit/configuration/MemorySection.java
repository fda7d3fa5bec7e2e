// Stand-in for the server API (Bukkit).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory. Values come first from here, then from the root's defaults. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The defaults consulted for missing values; only a file configuration (a root) has them. */
    protected ConfigurationSection defaults() {
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    private Object find(String key) {
        MemorySection section = this;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public Object get(String key) {
        // An empty key looks up an entry named "" here, whereas Bukkit's MemorySection returns the
        // section itself for an empty path.
        Object value = find(key);
        ConfigurationSection defaults = root.defaults();
        if (value == null && defaults != null) {
            value = defaults.get(path.isEmpty() ? key : path + "." + key);
        }
        return value;
    }

    @Override
    public boolean contains(String key) {
        return get(key) != null;
    }

    @Override
    public boolean isList(String key) {
        return get(key) instanceof List;
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String def) {
        Object value = get(key);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    private Number number(String key) {
        Object value = get(key);
        if (value instanceof Number n) {
            return n;
        }
        try {
            // Text such as "12" is parsed in this stub, while Bukkit's MemorySection gives the
            // default for any value that is not a Number.
            return value instanceof String s ? Double.valueOf(s.trim()) : null;
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    @Override
    public int getInt(String key, int def) {
        Number n = number(key);
        return n == null ? def : n.intValue();
    }

    @Override
    public long getLong(String key, long def) {
        Number n = number(key);
        return n == null ? def : n.longValue();
    }

    @Override
    public double getDouble(String key, double def) {
        Number n = number(key);
        return n == null ? def : n.doubleValue();
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return get(key) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        if (get(key) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    // Any non-null item, a map included, becomes text here, while Bukkit's
                    // getStringList keeps only strings and primitive wrapper values.
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public void set(String key, Object value) {
        int dot = key.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : (MemorySection) createSection(key.substring(0, dot), false);
        String last = key.substring(dot + 1);
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(section, last);
            section.map.put(last, child);
            child.putAll(values);
        } else {
            section.map.put(last, value);
        }
    }

    private ConfigurationSection createSection(String key, boolean fresh) {
        MemorySection section = this;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection) || fresh && i == parts.length - 1) {
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    /** Copies a map read from YAML, nested maps becoming sections. */
    protected void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection(this, key);
                map.put(key, child);
                child.putAll(nested);
            } else {
                map.put(key, entry.getValue());
            }
        }
    }

    /** This section as plain maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection s ? s.toMap() : value));
        return out;
    }
}
