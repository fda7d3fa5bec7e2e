// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

/** Owner of an inventory, e.g. a player or a plug-in's window object. */
public interface InventoryHolder {

    Inventory getInventory();
}
