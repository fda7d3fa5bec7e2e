// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

/** What a player is looking at. */
public interface InventoryView {

    Inventory getTopInventory();
}
