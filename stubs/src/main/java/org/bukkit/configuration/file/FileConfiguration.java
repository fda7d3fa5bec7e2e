// Stand-in for the server API (Bukkit).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/** A root section that can be written to a file; missing values come from its defaults. */
public abstract class FileConfiguration extends MemorySection {

    private volatile ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        // Null is accepted here and clears the defaults, while Bukkit's MemoryConfiguration
        // rejects null defaults.
        this.defaults = defaults;
    }

    @Override
    protected ConfigurationSection defaults() {
        return defaults;
    }

    public abstract String saveToString();

    /** Writes the file in UTF-8, creating its folder. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
