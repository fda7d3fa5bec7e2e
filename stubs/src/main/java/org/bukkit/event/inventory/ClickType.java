// Stand-in for the server API (Bukkit).
package org.bukkit.event.inventory;

/** How a slot was clicked. */
public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
