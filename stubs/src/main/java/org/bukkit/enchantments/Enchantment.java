// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only the members and constants Quickchat calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private static final Map<String, Enchantment> BY_KEY = new HashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();

    /** Unbreaking, under its legacy constant name. */
    public static final Enchantment DURABILITY = new Enchantment(NamespacedKey.minecraft("unbreaking"), "DURABILITY", 3);

    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, String name, int maxLevel) {
        this.key = key;
        this.name = name;
        this.maxLevel = maxLevel;
        BY_KEY.put(key.toString(), this);
        BY_NAME.put(name, this);
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The legacy name, e.g. "DURABILITY". */
    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Only DURABILITY is registered, so any other key, such as minecraft:sharpness, gives null
     * here, where Bukkit finds each vanilla enchantment.
     */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key.toString());
    }

    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + name + "]";
    }
}
