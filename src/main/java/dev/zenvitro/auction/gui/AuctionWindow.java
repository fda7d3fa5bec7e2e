/*
 * Shared base of the auction windows: it holds the module and builds a listing's display item with
 * its lore filled in.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.gui.Window;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Base of the auction windows: the shared window plus the module and listing icons. */
public abstract class AuctionWindow extends Window {

    protected final AuctionModule module;

    protected AuctionWindow(AuctionModule module, Player viewer) {
        super(module.plugin(), viewer);
        this.module = module;
    }

    /** The listing's item with the lore of loreKey appended ({time} included). */
    protected ItemStack listingItem(Listing listing, String loreKey) {
        // The cached icon is cloned, so adding lore never changes it. Without an icon, the item
        // bytes are decoded.
        ItemStack stack = listing.icon() instanceof ItemStack icon ? icon.clone() : AuctionModule.item(listing.item());
        if (stack == null) {
            Material material = Material.matchMaterial(listing.material());
            // If decoding also fails, the material is matched by name, or BARRIER if that fails,
            // with a count of at least 1.
            stack = new ItemStack(material == null ? Material.BARRIER : material, Math.max(1, listing.amount()));
        }
        Map<String, String> values = module.service().values(listing,
                module.plugin().currencies().get(listing.currency()));
        // Time left is the expiry minus the service's clock.
        values.put("{time}", module.remaining(viewer, listing.expires() - module.service().now()));
        return decorate(stack, null, lines(loreKey, values), true);
    }
}
