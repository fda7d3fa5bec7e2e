// Stand-in for the server API: the players of the stand-in server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player the server knows; online between join and quit. */
final class StandinPlayer implements Player {

    private final Server server;
    private final String name;
    private final UUID id;
    private final StandinInventory inventory;
    volatile boolean online;
    volatile boolean op;
    /** The client locale given on the "join" line. */
    volatile String locale = "en_us";
    volatile Location location;
    private volatile InventoryView window;

    StandinPlayer(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new StandinInventory(this, 36, "Inventory");
        this.location = new Location(server.world("world"), 0, 64, 0);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.print(name, message);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission.toLowerCase(Locale.ROOT), 0);
    }

    @Override
    public Location getLocation() {
        // Returns the stored Location itself, so changing it moves the player, whereas Bukkit
        // returns a new copy.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory opened) {
        // No InventoryOpenEvent is fired here, so unlike Bukkit no listener can cancel the open.
        StandinInventory top = (StandinInventory) opened;
        InventoryView view = () -> top;
        window = view;
        server.printSlots(name, "window \"" + top.title + "\"", top);
        return view;
    }

    @Override
    public void closeInventory() {
        if (window != null) {
            window = null;
            server.print(name, "window closed");
        }
    }

    /** The open window, or null. */
    InventoryView window() {
        return window;
    }

    void forgetWindow() {
        window = null;
    }
}
