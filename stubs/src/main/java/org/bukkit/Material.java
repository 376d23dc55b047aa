// Stand-in for the Bukkit API (org.bukkit.Material): the materials Quickchat's code, its bundled YAML and the tests name
// (the code's legacy STAINED_GLASS_PANE is XMaterial's WHITE_STAINED_GLASS_PANE), and the members it and XMaterial use.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    AIR, STONE, GLASS, BARRIER, OAK_SIGN, PAPER, BOOK, FEATHER, STRING, ARROW, GOLD_INGOT, BLAZE_ROD,
    REDSTONE_BLOCK, EMERALD_BLOCK, DIAMOND_SWORD, DRAGON_EGG, ENCHANTED_GOLDEN_APPLE, GOLDEN_APPLE, NETHER_STAR,
    MACE, ELYTRA, TOTEM_OF_UNDYING, HEART_OF_THE_SEA, BEACON, CONDUIT, END_CRYSTAL, TRIDENT,
    RED_WOOL, GREEN_WOOL, ORANGE_WOOL, LIME_WOOL, LIGHT_BLUE_WOOL, PURPLE_WOOL,
    WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_BLUE_STAINED_GLASS_PANE;

    // XMaterial reads this map by reflection to find the material for each of its names.
    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    /**
     * Accepts "stone", "minecraft:stone" or "Red Wool"; returns null for an unknown name.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            filtered = filtered.substring(10);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
