// Stand-in for the server API: the worlds of the stand-in server.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A world, created on first use; a dropped item is only printed. */
final class StandinWorld implements World {

    private final Server server;
    private final String name;

    StandinWorld(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void dropItemNaturally(Location at, ItemStack item) {
        // No random offset is applied, unlike Bukkit's natural drop.
        server.out("[drop] " + name + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " "
                + Server.describe(item));
    }
}
