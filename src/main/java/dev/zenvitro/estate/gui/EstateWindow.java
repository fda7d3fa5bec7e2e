/*
 * Adds the estate module to the shared window and builds the icon that stands for a listing in
 * every estate screen: a grass block for a sale, an oak door otherwise. Its text comes from the
 * module's description of that listing for this viewer.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.gui.Window;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Base of the estate windows: the shared window plus the module and listing icons. */
public abstract class EstateWindow extends Window {

    protected final EstateModule module;

    protected EstateWindow(EstateModule module, Player viewer) {
        super(module.plugin(), viewer);
        this.module = module;
    }

    /**
     * A grass block for a sale or a door for a rent, named with the listing; the lore of loreKey, or
     * of the type's default lore when null.
     */
    protected ItemStack listingItem(EstateListing listing, String loreKey) {
        boolean sale = listing.type() == EstateListing.Type.SALE;
        // These placeholders feed both the name, through {type}, and the lore of the chosen key;
        // listing 7 is named "#7 " followed by the {type} value.
        Map<String, String> values = module.describe(viewer, listing);
        String key = loreKey != null ? loreKey : sale ? "estate-gui.item-lore-sale" : "estate-gui.item-lore-rent";
        return decorate(new ItemStack(sale ? Material.GRASS_BLOCK : Material.OAK_DOOR),
                "#" + listing.id() + " " + values.get("{type}"), lines(key, values), false);
    }
}
