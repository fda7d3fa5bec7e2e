// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

/** A player's 36 storage slots; the main hand is slot 0. */
public interface PlayerInventory extends Inventory {

    /** The main hand stack; an AIR stack when empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack[] getStorageContents();
}
