// Stand-in for the server API: a small server that loads the plug-in and plays input lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in named by plugin.yml on the class path, then plays input lines (see the README for the
 * grammar) and prints what players and the console are told. {@link #main} reads standard input; tests use
 * {@link #start()}, {@link #run(String)} and {@link #stop()}.
 */
public final class Server implements org.bukkit.Server, PluginManager, ServicesManager {

    private static final long QUIET_NANOS = 200_000_000L;
    private static final long MAX_WAIT_NANOS = 5_000_000_000L;

    private record Handler(Object listener, Method method, Class<?> type, EventPriority priority,
            boolean ignoreCancelled) {
    }

    /** A plugin.yml permission: its default (true, false, op, not op) and children. */
    private record Permission(String def, Map<String, Boolean> children) {
    }

    private final File dir;
    /** Everyone who has joined, one "id name" line each; they are known as offline players after a restart. */
    private final File joined;
    private final Set<UUID> remembered = ConcurrentHashMap.newKeySet();
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, StandinWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> granted = new ConcurrentHashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final Object outLock = new Object();
    private volatile List<Handler> handlers = List.of();
    private List<String> capture;
    private volatile long lastActivity = System.nanoTime();
    private Scheduler scheduler;
    private JavaPlugin plugin;
    private VaultEconomy vault;

    public Server(File serverDir) {
        this.dir = serverDir;
        this.joined = new File(serverDir, "players.txt");
    }

    /** Server folder from the first argument, else the property standin.dir, else "run". */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Server server = new Server(new File(args.length > 0 ? args[0] : System.getProperty("standin.dir", "run")));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Finds plugin.yml, creates the main class and enables it. */
    public void start() {
        Bukkit.setServer(this);
        scheduler = new Scheduler(this);
        Map<String, Object> description;
        ClassLoader loader = Server.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = String.valueOf(description.get("name"));
        try {
            if (joined.exists()) {
                for (String line : Files.readAllLines(joined.toPath())) {
                    String[] idAndName = line.split(" ", 2);
                    remembered.add(UUID.fromString(idAndName[0]));
                    known(idAndName[1], true);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        readPermissions(description.get("permissions"));
        scheduler.callSync(() -> {
            try {
                plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the plug-in's main class", e);
            }
            readCommands(description.get("commands"));
            plugin.init(this, name, new File(dir, "plugins/" + name), commands);
            // Nothing like Bukkit's onLoad is called first; the plug-in goes straight from
            // construction to onEnable.
            guarded("enabling " + name, plugin::onEnable);
        });
        settle();
    }

    /** Disables the plug-in and stops the threads. */
    public void stop() {
        if (plugin != null) {
            scheduler.callSync(() -> guarded("disabling " + plugin.getName(), plugin::onDisable));
        }
        scheduler.shutdown();
        System.out.flush();
    }

    /** Plays one input line, waits for quiet and returns the lines printed meanwhile. */
    public List<String> run(String line) {
        List<String> printed = new ArrayList<>();
        synchronized (outLock) {
            capture = printed;
        }
        try {
            String text = line.stripLeading();
            if (text.isBlank() || text.startsWith("#")) {
                return printed;
            }
            try {
                if (text.startsWith("wait ")) {
                    Thread.sleep(Math.round(Double.parseDouble(text.substring(5).trim()) * 1000));
                } else {
                    scheduler.callSync(() -> execute(text));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                System.err.println("[standin] Cannot play '" + line.strip() + "': " + e);
            }
            settle();
        } finally {
            synchronized (outLock) {
                capture = null;
            }
        }
        return printed;
    }

    /** Waits until nothing was printed or run for 200 ms, at most 5 s. */
    private void settle() {
        activity();
        long deadline = System.nanoTime() + MAX_WAIT_NANOS;
        while (System.nanoTime() < deadline
                && (scheduler.busy.get() > 0 || System.nanoTime() - lastActivity < QUIET_NANOS)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void activity() {
        lastActivity = System.nanoTime();
    }

    void out(String line) {
        synchronized (outLock) {
            System.out.println(line);
            if (capture != null) {
                capture.add(line);
            }
        }
        activity();
    }

    /** "[who] text" for each line of the message, colours stripped. */
    void print(String who, String message) {
        synchronized (outLock) {
            for (String line : String.valueOf(message).split("\n")) {
                out("[" + who + "] " + ChatColor.stripColor(line));
            }
        }
    }

    void printSlots(String who, String header, Inventory inventory) {
        synchronized (outLock) {
            print(who, header);
            ItemStack[] slots = inventory.getContents();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    out("  " + i + " " + describe(slots[i]));
                }
            }
        }
    }

    /** MATERIAL xAMOUNT "name" | lore | lore */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(line -> text.append(" | ").append(ChatColor.stripColor(line)));
        }
        return text.toString();
    }

    private void guarded(String what, Runnable body) {
        try {
            body.run();
        } catch (Throwable e) {
            System.err.println("[SEVERE] Error while " + what + ":");
            e.printStackTrace();
        }
    }

    // ---- input lines (on the server thread) ----

    private void execute(String text) {
        String[] words = text.strip().split(" +");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                StandinPlayer player = known(words[1], true);
                if (player.online) {
                    throw new IllegalArgumentException(player.getName() + " is already online");
                }
                player.op = words.length > 2 && words[2].equalsIgnoreCase("op");
                int locale = player.op ? 3 : 2;
                player.locale = words.length > locale ? words[locale].toLowerCase(Locale.ROOT) : "en_us";
                player.online = true;
                remember(player);
                // Unlike Bukkit, no join message is broadcast after the event.
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                StandinPlayer player = online(words[1]);
                // Unlike Bukkit, no quit message is broadcast after the event.
                callEvent(new PlayerQuitEvent(player));
                player.online = false;
                player.forgetWindow();
            }
            case "perm" -> granted.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>())
                    .put(words[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(words[3]));
            case "vault" -> vault(words[1], Double.parseDouble(words[2]));
            default -> act(words[0], text.substring(words[0].length()).stripLeading());
        }
    }

    private void act(String name, String rest) {
        CommandSender sender = name.equalsIgnoreCase("console") ? console : online(name);
        if (rest.startsWith("/")) {
            command(sender, rest.substring(1).strip());
            return;
        }
        String[] words = rest.strip().split(" +", 2);
        String args = words.length > 1 ? words[1] : "";
        if (words[0].equals("tab")) {
            tab(sender, rest.substring(3).stripLeading().substring(1));
            return;
        }
        StandinPlayer player = (StandinPlayer) sender;
        String[] a = args.split(" +");
        switch (words[0]) {
            case "chat" -> scheduler.runTaskAsynchronously(plugin, () -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, args);
                callEvent(event);
                if (!event.isCancelled()) {
                    getOnlinePlayers().forEach(p -> p.sendMessage("<" + player.getName() + "> " + event.getMessage()));
                }
            });
            case "hand" -> {
                Material material = Material.matchMaterial(a[0]);
                if (material == null) {
                    throw new IllegalArgumentException("Unknown material " + a[0]);
                }
                ItemStack stack = new ItemStack(material, Integer.parseInt(a[1]));
                String[] named = args.split(" +", 3);
                if (named.length > 2) {
                    ItemMeta meta = stack.getItemMeta();
                    meta.setDisplayName(named[2]);
                    stack.setItemMeta(meta);
                }
                player.getInventory().setItemInMainHand(stack);
            }
            case "at" -> player.location = new Location(world(a[0]), Double.parseDouble(a[1]),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "click" -> {
                InventoryView view = player.window();
                if (view == null) {
                    throw new IllegalArgumentException(player.getName() + " has no window open");
                }
                ClickType type = a.length > 1 ? ClickType.valueOf(a[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                callEvent(new InventoryClickEvent(view, Integer.parseInt(a[0]), type));
            }
            case "inv" -> printSlots(player.getName(), "inventory", player.getInventory());
            default -> throw new IllegalArgumentException("Unknown action " + words[0]);
        }
    }

    private String who(CommandSender sender) {
        return sender == console ? "console" : sender.getName();
    }

    private PluginCommand command(String label) {
        String key = label.toLowerCase(Locale.ROOT);
        PluginCommand found = commands.get(key);
        for (PluginCommand command : commands.values()) {
            if (found == null && command.getAliases().stream().anyMatch(key::equalsIgnoreCase)) {
                found = command;
            }
        }
        return found;
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.split(" +");
        String label = words[0];
        PluginCommand command = command(label);
        if (command == null || label.isEmpty()) {
            sender.sendMessage("Unknown command.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            // Because readCommands does not read the plugin.yml permission and permission-message
            // keys, no sender is turned away before the executor runs, unlike Bukkit, which checks
            // the command's permission first.
            CommandExecutor executor = command.getExecutor();
            if ((executor == null || !executor.onCommand(sender, command, label, args))
                    && command.getUsage() != null && !command.getUsage().isEmpty()) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable e) {
            // The sender is told nothing; Bukkit also tells the sender that an internal error
            // occurred while attempting to perform the command.
            System.err.println("[SEVERE] Unhandled exception executing command '" + text + "':");
            e.printStackTrace();
        }
    }

    private void tab(CommandSender sender, String text) {
        int space = text.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space > 0) {
            String label = text.substring(0, space);
            String[] args = text.substring(space + 1).split(" ", -1);
            PluginCommand command = command(label);
            TabCompleter completer = command == null ? null : command.getTabCompleter();
            List<String> offered = null;
            try {
                offered = completer == null ? null : completer.onTabComplete(sender, command, label, args);
            } catch (Throwable e) {
                System.err.println("[SEVERE] Unhandled exception completing '" + text + "':");
                e.printStackTrace();
            }
            if (offered != null) {
                result.addAll(offered);
            } else if (command != null) {
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                // Names come in join order; Bukkit's fallback sorts them case-insensitively and
                // leaves out players the sender cannot see.
                getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).forEach(result::add);
            }
        }
        print(who(sender), "tab:" + (result.isEmpty() ? "" : " " + String.join(", ", result)));
    }

    private void vault(String name, double amount) {
        if (vault == null) {
            vault = new VaultEconomy();
            JavaPlugin other = new JavaPlugin() {
            };
            other.init(this, "OtherEconomy", new File(dir, "plugins/OtherEconomy"), Map.of());
            register(Economy.class, vault, other, ServicePriority.Normal);
        }
        vault.balances.put(known(name, true).getUniqueId(), amount);
    }

    private StandinPlayer known(String name, boolean create) {
        for (StandinPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        if (!create) {
            return null;
        }
        StandinPlayer player = new StandinPlayer(this, name);
        players.add(player);
        return player;
    }

    /** Adds a player who joins for the first time to players.txt. */
    private void remember(StandinPlayer player) {
        if (remembered.add(player.getUniqueId())) {
            try {
                Files.writeString(joined.toPath(), player.getUniqueId() + " " + player.getName() + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = known(name, false);
        if (player == null || !player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    StandinWorld world(String name) {
        return worlds.computeIfAbsent(name, n -> new StandinWorld(this, n));
    }

    // ---- plugin.yml ----

    private void readCommands(Object section) {
        if (!(section instanceof Map<?, ?> map)) {
            return;
        }
        map.forEach((key, value) -> {
            Map<?, ?> props = value instanceof Map<?, ?> m ? m : Map.of();
            Object aliases = props.get("aliases");
            List<String> names = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                list.forEach(a -> names.add(String.valueOf(a)));
            } else if (aliases != null) {
                names.add(String.valueOf(aliases));
            }
            Object usage = props.get("usage");
            String name = String.valueOf(key);
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin,
                    usage == null ? null : usage.toString(), names));
        });
    }

    private void readPermissions(Object section) {
        if (!(section instanceof Map<?, ?> map)) {
            return;
        }
        map.forEach((key, value) -> {
            Map<?, ?> props = value instanceof Map<?, ?> m ? m : Map.of();
            Map<String, Boolean> children = new HashMap<>();
            if (props.get("children") instanceof Map<?, ?> kids) {
                kids.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
            }
            Object def = props.get("default");
            // Spaces, underscores and ! are dropped, so !op reads as op here, while Bukkit reads
            // !op as not op; Bukkit's other spellings such as isop, operator or admin match
            // neither true nor notop here, so they grant a non-op nothing.
            permissions.put(String.valueOf(key).toLowerCase(Locale.ROOT), new Permission(
                    def == null ? "op" : def.toString().toLowerCase(Locale.ROOT).replaceAll("[ _!]", ""), children));
        });
    }

    /** "perm" lines first; then op; then a parent's children; then the plugin.yml default. */
    boolean hasPermission(StandinPlayer player, String node, int depth) {
        Map<String, Boolean> set = granted.getOrDefault(player.getName().toLowerCase(Locale.ROOT), Map.of());
        if (set.containsKey(node)) {
            return set.get(node);
        }
        // An op passes every node that no perm line sets, even one whose plugin.yml default is
        // false or notop; Bukkit gives an op only nodes whose default is true or op.
        if (player.op) {
            return true;
        }
        for (Map.Entry<String, Permission> parent : permissions.entrySet()) {
            Boolean child = parent.getValue().children().get(node);
            if (child != null && depth < 8) {
                if (Boolean.FALSE.equals(set.get(parent.getKey()))) {
                    return !child;
                }
                if (hasPermission(player, parent.getKey(), depth + 1)) {
                    return child;
                }
            }
        }
        Permission permission = permissions.get(node);
        return permission != null && (permission.def().equals("true") || permission.def().equals("notop"));
    }

    // ---- org.bukkit.Server ----

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.online && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandinPlayer player = known(name, false);
        return player != null && player.online ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.stream().filter(p -> p.online).toList();
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandinPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return null;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.toArray(new OfflinePlayer[0]);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandinInventory(holder, size, title);
    }

    // ---- PluginManager ----

    @Override
    public synchronized void registerEvents(Listener listener, Plugin owner) {
        // The owner is not used; Bukkit refuses to register a listener for a plug-in that is not
        // enabled and ties each handler to its plug-in.
        List<Handler> all = new ArrayList<>(handlers);
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler mark = method.getAnnotation(EventHandler.class);
                if (mark != null && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    all.add(new Handler(listener, method, method.getParameterTypes()[0], mark.priority(),
                            mark.ignoreCancelled()));
                }
            }
        }
        all.sort(Comparator.comparing(Handler::priority));
        handlers = List.copyOf(all);
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check: Bukkit throws IllegalStateException when a synchronous event
        // is fired off the server thread, while here any event may be fired from any thread.
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getName() + ":");
                (e instanceof InvocationTargetException t ? t.getCause() : e).printStackTrace();
            }
        }
    }

    // ---- ServicesManager ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, priority, owner));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> found = new ArrayList<>();
        for (RegisteredServiceProvider<?> provider : services) {
            if (provider.getService() == service) {
                found.add((RegisteredServiceProvider<T>) provider);
            }
        }
        found.sort(Comparator.comparing(RegisteredServiceProvider<T>::getPriority).reversed());
        return found;
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("console", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Always true in this stub; Bukkit's console counts as an op, so it lacks a node whose
            // default is false or notop unless that node is granted to it.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
