// Stand-in for the server API (Bukkit).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: has an inventory and can look into a window. */
public interface HumanEntity extends InventoryHolder {

    UUID getUniqueId();

    String getName();

    Location getLocation();

    World getWorld();

    @Override
    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
