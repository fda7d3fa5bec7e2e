/*
 * Base of the chest menus. Each window is the holder of the inventory it creates, which is how the
 * Clicks listener recognises its inventories, cancels every click and drag in them and forwards
 * clicks in the top inventory to click. open creates the inventory, runs the subclass's fill and
 * only then shows it. The helpers build named items from the viewer's language texts, page arrows
 * and filler panes, while claim and later let a click act once and push its follow-up to the next
 * tick.
 */
package dev.zenvitro.gui;

import dev.zenvitro.ZenviTro;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A chest window that owns its inventory; the auction and estate screens build on it. */
public abstract class Window implements InventoryHolder {

    protected final ZenviTro plugin;
    protected final Player viewer;
    /**
     * Null until open runs; fill and the helpers that write slots need it set.
     */
    protected Inventory inventory;
    /**
     * One flag per window instance, so a freshly opened window starts unclaimed.
     */
    private final AtomicBoolean claimed = new AtomicBoolean();

    protected Window(ZenviTro plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    protected void open(int size, String title) {
        // Passing this as the holder makes getHolder on the inventory return this window, which is
        // what the listener checks.
        inventory = Bukkit.createInventory(this, size, title);
        fill();
        viewer.openInventory(inventory);
    }

    protected abstract void fill();

    public abstract void click(int slot, ClickType type);

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    protected String text(String key, Map<String, String> values) {
        return plugin.messages().get(viewer, key, values);
    }

    protected List<String> lines(String key, Map<String, String> values) {
        return plugin.messages().lines(viewer, key, values);
    }

    /** A copy with the name (when given) and the lore, after the old lore when appending. */
    protected ItemStack decorate(ItemStack stack, String name, List<String> lore, boolean append) {
        // The stack is cloned, so a shared template item is left untouched; HIDE_ATTRIBUTES is
        // always added.
        ItemStack copy = stack.clone();
        ItemMeta meta = copy.getItemMeta();
        if (name != null) {
            meta.setDisplayName(name);
        }
        if (lore != null) {
            // With append, the new lore follows any existing lore; without it, the new lore
            // replaces the old.
            List<String> all = new ArrayList<>(append && meta.hasLore() ? meta.getLore() : List.of());
            all.addAll(lore);
            meta.setLore(all);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        copy.setItemMeta(meta);
        return copy;
    }

    protected ItemStack button(Material material, String nameKey, String loreKey, Map<String, String> values) {
        return decorate(new ItemStack(material), text(nameKey, values),
                loreKey == null ? null : lines(loreKey, values), false);
    }

    /** The previous and next arrows at both ends of the bottom row, where such a page exists; keys under prefix. */
    protected void pageButtons(String prefix, int base, int current, int pages) {
        if (current > 0) {
            // Labels count pages from 1: on the second page (current 1), the previous arrow reads
            // 1 and the next arrow reads 3.
            inventory.setItem(base, button(Material.ARROW, prefix + ".previous", prefix + ".page-lore",
                    Map.of("{page}", String.valueOf(current), "{pages}", String.valueOf(pages))));
        }
        if (current + 1 < pages) {
            inventory.setItem(base + 8, button(Material.ARROW, prefix + ".next", prefix + ".page-lore",
                    Map.of("{page}", String.valueOf(current + 2), "{pages}", String.valueOf(pages))));
        }
    }

    /** Fills the empty slots from base to the end with plain panes. */
    protected void fillBottom(int base) {
        // Slots already set, such as the arrows, are kept, so callers run this last.
        for (int slot = base; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                // A single space as the name, so the pane shows an empty name.
                inventory.setItem(slot, decorate(new ItemStack(Material.GRAY_STAINED_GLASS_PANE), " ", null, false));
            }
        }
    }

    /** True once per window, so a double click acts once. */
    protected boolean claim() {
        // Only the first caller gets true, so acting again needs a newly built window.
        return claimed.compareAndSet(false, true);
    }

    /** Runs the task on the next tick, outside the click handler. */
    protected void later(Runnable task) {
        plugin.scheduler().runLater(task, 1);
    }

    /** Cancels every click and drag in a window and hands the clicks in it to the window. */
    public static final class Clicks implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            // Any inventory not held by a Window passes through untouched.
            if (!(event.getInventory().getHolder() instanceof Window window)) {
                return;
            }
            event.setCancelled(true);
            // Raw slots below the top inventory's size belong to the window. Clicks in the
            // player's own inventory, and outside the window where the raw slot is negative, are
            // cancelled but not forwarded.
            if (event.getRawSlot() >= 0 && event.getRawSlot() < event.getInventory().getSize()) {
                window.click(event.getRawSlot(), event.getClick());
            }
        }

        @EventHandler
        public void onDrag(InventoryDragEvent event) {
            if (event.getInventory().getHolder() instanceof Window) {
                event.setCancelled(true);
            }
        }
    }
}
