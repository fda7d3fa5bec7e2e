// Stand-in for the server API (Bukkit).
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** A world. */
public interface World {

    String getName();

    void dropItemNaturally(Location location, ItemStack item);
}
