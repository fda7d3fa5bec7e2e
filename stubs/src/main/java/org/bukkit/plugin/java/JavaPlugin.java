// Stand-in for the server API (Bukkit).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base class of a plug-in's main class (the {@code main} of plugin.yml). */
public abstract class JavaPlugin implements Plugin {

    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands = Map.of();
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server right after it creates the plug-in, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Prints to stderr with only the level as prefix; Bukkit's plug-in logger writes
                // through the server log and tags each line with the plug-in name.
                System.err.println("[" + record.getLevel() + "] " + FORMAT.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    /** The command of plugin.yml with this name, or null. */
    public PluginCommand getCommand(String command) {
        // Only the plugin.yml name matches in this stub; Bukkit's lookup through the command map
        // also finds aliases and the pluginname:command form.
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    /** A resource of the plug-in's jar, or null. */
    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path.replace('\\', '/'));
    }

    /** Copies a resource of the jar to the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        String resource = path.replace('\\', '/');
        File out = new File(dataFolder, resource);
        try (InputStream in = getResource(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("The resource " + resource + " is not in the plug-in");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + ": it already exists");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + resource + ": " + e);
        }
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            logger.severe("Could not read the default config.yml: " + e);
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
