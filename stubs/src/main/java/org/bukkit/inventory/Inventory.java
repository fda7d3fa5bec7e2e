// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

import java.util.HashMap;

/** Numbered slots holding item stacks; an empty slot holds null. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();

    void clear();

    /** A copy of the slots. */
    ItemStack[] getContents();

    /** Merges into similar stacks, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
