// Stand-in for the server API (Bukkit).
package org.bukkit;

import java.util.Locale;

/** Item and block types (a subset). */
public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, SAND, GRAVEL, GLASS, OAK_LOG, OAK_PLANKS, OAK_DOOR, OAK_SIGN,
    TORCH, CHEST, ENDER_CHEST, HOPPER, BARRIER, COAL, IRON_INGOT, IRON_BLOCK, GOLD_INGOT, GOLD_NUGGET,
    GOLD_BLOCK, DIAMOND, DIAMOND_BLOCK, EMERALD, EMERALD_BLOCK, REDSTONE, LAPIS_LAZULI, NETHERITE_INGOT,
    APPLE, GOLDEN_APPLE, BREAD, COOKED_BEEF, PAPER, BOOK, MAP, FILLED_MAP, CLOCK, COMPASS, NAME_TAG, ARROW,
    BOW, ENDER_PEARL, EXPERIENCE_BOTTLE, PLAYER_HEAD, SUNFLOWER, WOODEN_SWORD, STONE_SWORD, IRON_SWORD,
    GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, IRON_PICKAXE, DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL,
    DIAMOND_HOE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE;

    public boolean isAir() {
        return this == AIR;
    }

    /** 1 for tools, swords and bows, 64 for everything else. */
    public int getMaxStackSize() {
        String name = name();
        // Every type not matched here reports 64, so ender pearls and oak signs, which stack only
        // to 16 on a real server, give 64 in this stub.
        return name.endsWith("_SWORD") || name.endsWith("_PICKAXE") || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || this == BOW ? 1 : 64;
    }

    /** Matches "diamond", "DIAMOND", "minecraft:diamond"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
