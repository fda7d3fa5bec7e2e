// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/** The one ItemMeta implementation. */
final class SimpleItemMeta implements ItemMeta {

    String name;
    List<String> lore;
    EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    boolean isEmpty() {
        return name == null && lore == null && flags.isEmpty();
    }

    @Override
    public SimpleItemMeta clone() {
        SimpleItemMeta copy = new SimpleItemMeta();
        copy.name = name;
        copy.setLore(lore);
        copy.flags = EnumSet.copyOf(flags);
        return copy;
    }

    /**
     * Equality weighs only the name, lore and flags this stub holds, whereas the server's own item
     * meta also compares further data such as enchantments.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleItemMeta meta && Objects.equals(name, meta.name)
                && Objects.equals(lore, meta.lore) && flags.equals(meta.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, flags);
    }
}
