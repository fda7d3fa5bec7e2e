// Stand-in for the server API (Bukkit).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A map of keys to values or nested sections; paths are dotted ("a.b.c"). */
public interface ConfigurationSection {

    /** The keys of this section; with deep, the dotted paths of nested keys as well. */
    Set<String> getKeys(boolean deep);

    /** The value, or the default configuration's value, or null. */
    Object get(String path);

    boolean contains(String path);

    boolean isList(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** The list's items as text; empty when the path holds no list. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** Sets a value, creating the sections on the way; null removes the key. */
    void set(String path, Object value);
}
