// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

/** Parts of an item's tooltip that can be hidden. */
public enum ItemFlag {
    /**
     * Bukkit defines more flags than these two.
     */
    HIDE_ENCHANTS, HIDE_ATTRIBUTES
}
