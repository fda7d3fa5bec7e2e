/*
 * Starts and stops the economy plug-in and hands its shared services to commands, modules and
 * windows through the getters. onEnable opens storage on the io thread and waits for it, then
 * loads currencies and messages, builds the services, starts the optional auction and estate
 * modules, registers commands and starts the save and prune timers. If storage or settings fail,
 * it returns early and economy stays null. onDisable checks that before saving. Joins, quits and
 * reloads then work on the shared fields, with the currency registry replaced whole on each
 * reload.
 */
package dev.zenvitro;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.BalanceCommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.command.CreditsCommand;
import dev.zenvitro.command.PayCommand;
import dev.zenvitro.command.ZenviTroCommand;
import dev.zenvitro.credits.CreditsService;
import dev.zenvitro.economy.Cooldowns;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.EconomyService;
import dev.zenvitro.economy.RateLimiter;
import dev.zenvitro.economy.Transaction;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.gui.ChatPrompt;
import dev.zenvitro.gui.Window;
import dev.zenvitro.lang.Messages;
import dev.zenvitro.scheduler.IoExecutor;
import dev.zenvitro.scheduler.Scheduler;
import dev.zenvitro.storage.SqliteStore;

import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: builds the services, registers commands and listeners, and keeps the timers. */
public final class ZenviTro extends JavaPlugin implements Listener {

    private final Cooldowns cooldowns = new Cooldowns();
    private final RateLimiter rateLimiter = new RateLimiter();
    /**
     * Volatile because tryReloadPlugin replaces it while other threads, such as the io thread,
     * read it through currencies().
     */
    private volatile CurrencyRegistry currencies;
    private Messages messages;
    private Scheduler scheduler;
    private IoExecutor io;
    private SqliteStore store;
    private EconomyService economy;
    private CreditsService credits;
    private ChatPrompt prompts;
    private AuctionModule auction;
    private EstateModule estate;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        scheduler = new Scheduler(this);
        io = new IoExecutor(getLogger());
        store = new SqliteStore(getDataFolder());
        messages = new Messages(this);
        // io.call returns the callable's result, so the store is open and the highest stored
        // transaction id has gone to Transaction.seed before anything below touches storage.
        try {
            io.call(() -> {
                store.open();
                Transaction.seed(store.maxTransactionId());
                return null;
            });
            currencies = CurrencyRegistry.load(getConfig().getConfigurationSection("currencies"));
            messages.load();
        } catch (Exception failure) {
            getLogger().severe("ZenviTro could not start: " + failure);
            return;
        }
        // A method reference rather than the current registry, so the economy always reads the
        // registry that the latest reload installed.
        economy = new EconomyService(store, this::currencies, getLogger());
        credits = new CreditsService(this);
        prompts = new ChatPrompt(scheduler);
        getServer().getPluginManager().registerEvents(prompts, this);
        getServer().getPluginManager().registerEvents(new Window.Clicks(), this);
        getServer().getPluginManager().registerEvents(this, this);

        // Each module is optional: if it throws, the field stays null, so moduleLoaded reports it
        // absent and fireMerge and tryReloadPlugin skip it, while the rest of the plug-in keeps
        // running.
        if (getConfig().getBoolean("modules.auction", true)) {
            try {
                auction = new AuctionModule(this);
            } catch (RuntimeException failure) {
                getLogger().severe("The auction module could not start: " + failure);
            }
        }
        if (getConfig().getBoolean("modules.estate", true)) {
            try {
                estate = new EstateModule(this);
            } catch (RuntimeException failure) {
                getLogger().severe("The estate module could not start: " + failure);
            }
        }
        Commands.register(this, new ZenviTroCommand(this), "zenvitro", "dyma", "economy");
        Commands.register(this, new PayCommand(this), "pay");
        Commands.register(this, new CreditsCommand(this), "credits");
        Commands.register(this, new BalanceCommand(this), "balance", "baltop");

        // The periods are ticks, as in AuctionModule: 100 is 5 seconds and 1200 is 60 seconds at
        // 20 ticks per second; the flush itself is handed to the io thread.
        scheduler.timerAsync(() -> io.execute(economy::flush), 100, 100);
        scheduler.timerAsync(() -> cooldowns.prune(Commands.longestCooldownMillis(this)), 1200, 1200);
        // Players already online when the plug-in is enabled get no join event, so they are set up
        // here.
        for (Player player : getServer().getOnlinePlayers()) {
            joined(player);
        }
    }

    @Override
    public void onDisable() {
        // Null only when onEnable returned early, in which case there is nothing to save.
        if (economy == null) {
            return;
        }
        // Timers are cancelled first, so no periodic flush can run after the store below is
        // closed.
        scheduler.cancelAll();
        try {
            // The final flush and the close run on the io thread, and io.call waits for both
            // before the executor is shut down.
            io.call(() -> {
                economy.flush();
                store.close();
                return null;
            });
        } catch (Exception failure) {
            getLogger().warning("Could not save on shutdown: " + failure);
        }
        io.shutdown();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        joined(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Replaces the language remembered at join with null.
        messages.remember(event.getPlayer().getUniqueId(), null);
    }

    /** Loads or creates the account, records the name, and hands over notices kept while away. */
    private void joined(Player player) {
        UUID id = player.getUniqueId();
        // The account, language and mail are loaded on the io thread; a failure is logged for this
        // player only and does not reach the caller.
        io.execute(() -> {
            economy.join(id, player.getName());
            try {
                messages.remember(id, store.playerLanguage(id));
                for (SqliteStore.Mail mail : store.takeMail(id)) {
                    Commands.reply(this, player, mail.key(), mail.values());
                }
            } catch (Exception failure) {
                getLogger().warning("Could not load " + player.getName() + "'s data: " + failure.getMessage());
            }
        });
    }

    public Messages messages() {
        return messages;
    }

    public Cooldowns cooldowns() {
        return cooldowns;
    }

    public CurrencyRegistry currencies() {
        return currencies;
    }

    public EconomyService economy() {
        return economy;
    }

    public SqliteStore store() {
        return store;
    }

    public IoExecutor io() {
        return io;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public CreditsService credits() {
        return credits;
    }

    public RateLimiter rateLimiter() {
        return rateLimiter;
    }

    public ChatPrompt prompts() {
        return prompts;
    }

    public boolean moduleLoaded(String module) {
        // Only "auction" and "estate" are known; any other name gives false.
        return module.equals("auction") ? auction != null : module.equals("estate") && estate != null;
    }

    public AdminSubcommand adminCommand(String module) {
        if (module.equals("auction")) {
            return auction == null ? null : auction.adminCommand();
        }
        // Null when the module name is unknown or that module did not start.
        return module.equals("estate") && estate != null ? estate.adminCommand() : null;
    }

    /** Hands a finished account merge to the loaded modules. */
    public void fireMerge(UUID from, UUID to) {
        if (auction != null) {
            auction.merged(from, to);
        }
        if (estate != null) {
            estate.merged(from, to);
        }
    }

    /** Re-reads config.yml, the language files, the currencies and the modules' settings. */
    public boolean tryReloadPlugin() {
        try {
            reloadConfig();
            // The new registry and the messages are both loaded before the field is swapped, so if
            // either load throws, the old currencies stay in use and false is returned.
            CurrencyRegistry loaded = CurrencyRegistry.load(getConfig().getConfigurationSection("currencies"));
            messages.load();
            currencies = loaded;
            if (auction != null) {
                // Modules reload only after the new currencies are in place.
                auction.reload();
            }
            if (estate != null) {
                estate.reload();
            }
            return true;
        } catch (Exception failure) {
            getLogger().warning("Reload failed: " + failure);
            return false;
        }
    }

    /** Sets each path, saves config.yml and reloads. */
    public boolean applyConfigChanges(Map<String, String> changes) {
        try {
            // Each entry sets the config path named by its key to its string value.
            changes.forEach(getConfig()::set);
            saveConfig();
        } catch (Exception failure) {
            getLogger().warning("Could not save config.yml: " + failure);
            return false;
        }
        // Returns false if the saved config then fails to reload.
        return tryReloadPlugin();
    }

    /** The first Vault economy that another plug-in registered, or null. */
    public Economy otherVaultEconomy() {
        // Skips this plug-in's own registration and returns the first other provider, in the order
        // the services manager lists them.
        for (RegisteredServiceProvider<Economy> provider : getServer().getServicesManager().getRegistrations(Economy.class)) {
            if (provider.getPlugin() != this) {
                return provider.getProvider();
            }
        }
        return null;
    }
}
