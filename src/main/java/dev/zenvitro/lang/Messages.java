/*
 * Resolves text keys to coloured lines in each sender's language and delivers them. For each
 * language, load reads the data-folder file and then the bundled copy. A lookup takes the first
 * source that has the key, falls back to English and finally to the key itself, then fills in
 * placeholders and translates & colour codes. A player's language comes from their remembered
 * choice or the server default, where "auto" follows the client locale; saving a choice and
 * keeping mail for offline players run on the plug-in's IO executor.
 */
package dev.zenvitro.lang;

import dev.zenvitro.ZenviTro;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Texts from lang/en.yml and lang/tr.yml in the data folder, each sender in their own language. A
 * key missing from the data folder's file is taken from the plug-in's own copy, then from English.
 */
public final class Messages {

    private final ZenviTro plugin;
    /**
     * For each language, the sources in lookup order: the data-folder file first, the bundled
     * resource second.
     */
    private final Map<Language, List<YamlConfiguration>> texts = new EnumMap<>(Language.class);
    /** Each player's choice: a language code or "auto". */
    private final Map<UUID, String> chosen = new ConcurrentHashMap<>();
    /**
     * The lower-cased config value, read again on every load.
     */
    private volatile String serverDefault = "en";

    public Messages(ZenviTro plugin) {
        this.plugin = plugin;
    }

    /** Copies missing language files to the data folder and reads them. */
    public void load() throws Exception {
        Map<Language, List<YamlConfiguration>> loaded = new EnumMap<>(Language.class);
        for (Language language : Language.values()) {
            String path = "lang/" + language.code() + ".yml";
            File file = new File(plugin.getDataFolder(), path);
            if (!file.exists()) {
                // The bundled file is copied only when absent, so edits in the data folder survive
                // a reload.
                plugin.saveResource(path, false);
            }
            List<YamlConfiguration> sources = new ArrayList<>();
            // Read as UTF-8 whatever the platform charset is; a read failure ends load before the
            // maps change.
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                sources.add(YamlConfiguration.loadConfiguration(reader));
            }
            try (InputStream bundled = plugin.getResource(path)) {
                if (bundled != null) {
                    sources.add(YamlConfiguration.loadConfiguration(
                            new InputStreamReader(bundled, StandardCharsets.UTF_8)));
                }
            }
            loaded.put(language, sources);
        }
        // The new map is built in full first, so a load that fails part-way leaves the previous
        // texts in place.
        texts.clear();
        texts.putAll(loaded);
        serverDefault = plugin.getConfig().getString("language.default", "en").toLowerCase(Locale.ROOT);
    }

    public Language language(CommandSender sender) {
        if (sender instanceof Player player) {
            // A player with no choice uses the server default; with the default "auto", a client
            // locale of "tr_tr" gives TR and "de_de" gives EN.
            String code = chosen.getOrDefault(player.getUniqueId(), serverDefault);
            if (code.equals("auto")) {
                String locale = player.getLocale();
                return locale != null && locale.toLowerCase(Locale.ROOT).startsWith("tr") ? Language.TR : Language.EN;
            }
            return Language.of(code);
        }
        // The console and other non-player senders always use the server default, and "auto" there
        // gives EN.
        return Language.of(serverDefault);
    }

    /** Remembers a player's stored choice (null for none) when the player joins. */
    public void remember(UUID player, String code) {
        if (code == null) {
            chosen.remove(player);
        } else {
            chosen.put(player, code);
        }
    }

    public void setPlayerLanguage(UUID player, String code) {
        // The map changes at once, so the next message uses the new language even before the store
        // write finishes; a failed write is only logged.
        chosen.put(player, code);
        plugin.io().execute(() -> {
            try {
                plugin.store().setPlayerLanguage(player, code);
            } catch (Exception failure) {
                plugin.getLogger().warning("Could not save a language choice: " + failure.getMessage());
            }
        });
    }

    public String get(CommandSender sender, String key) {
        return get(sender, key, Map.of());
    }

    public String get(CommandSender sender, String key, Map<String, String> values) {
        // Multi-line texts become one string joined with newlines.
        return String.join("\n", lines(language(sender), key, values));
    }

    public List<String> lines(CommandSender sender, String key, Map<String, String> values) {
        return lines(language(sender), key, values);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> values) {
        for (String line : lines(sender, key, values)) {
            sender.sendMessage(line);
        }
    }

    /** Sent now to an online player; kept in the store for an offline one when mail is set, and sent on joining. */
    public void notify(UUID player, String key, Map<String, String> values, boolean mail) {
        Player online = Bukkit.getPlayer(player);
        // Delivery to an online player is handed to the plug-in scheduler together with that
        // player; an offline player with mail false gets nothing.
        if (online != null && online.isOnline()) {
            plugin.scheduler().run(online, () -> send(online, key, values));
        } else if (mail) {
            plugin.io().execute(() -> {
                try {
                    plugin.store().addMail(player, key, values);
                } catch (Exception failure) {
                    plugin.getLogger().warning("Could not keep a notice for " + player + ": " + failure.getMessage());
                }
            });
        }
    }

    /** Each online player (holding the permission, when one is given) in their own language, and the console. */
    public void broadcast(String permission, String key, Map<String, String> values) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission == null || player.hasPermission(permission)) {
                send(player, key, values);
            }
        }
        // The console gets the message too, in the server default language.
        send(Bukkit.getConsoleSender(), key, values);
    }

    private List<String> lines(Language language, String key, Map<String, String> values) {
        List<String> raw = raw(language, key);
        if (raw == null && language != Language.EN) {
            raw = raw(Language.EN, key);
        }
        if (raw == null) {
            // An unknown key shows as the key itself rather than failing.
            raw = List.of(key);
        }
        List<String> out = new ArrayList<>();
        for (String line : raw) {
            // Each placeholder is replaced everywhere in the line, in the map's iteration order,
            // and a null value becomes empty; with {page}=2, "Page {page}" becomes "Page 2".
            for (Map.Entry<String, String> value : values.entrySet()) {
                line = line.replace(value.getKey(), value.getValue() == null ? "" : value.getValue());
            }
            out.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        return out;
    }

    private List<String> raw(Language language, String key) {
        // A list key gives its lines, and a plain string is split at newlines with limit -1 so
        // trailing empty lines are kept; "a\n" gives "a" and "".
        for (YamlConfiguration source : texts.getOrDefault(language, List.of())) {
            if (source.isList(key)) {
                return source.getStringList(key);
            }
            String text = source.getString(key);
            if (text != null) {
                return List.of(text.split("\n", -1));
            }
        }
        return null;
    }
}
