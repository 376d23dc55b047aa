// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members Quickchat calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null if it has none. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchants();

    /** A copy of the enchantments and their levels; empty if there are none. */
    Map<Enchantment, Integer> getEnchants();

    /** 0 if the enchantment is not there. */
    int getEnchantLevel(Enchantment enchantment);

    /** Returns true if the meta changed. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    /** A copy of the flags. */
    Set<ItemFlag> getItemFlags();

    void addItemFlags(ItemFlag... flags);

    /** A deep copy: changing it leaves this meta as it was. */
    ItemMeta clone();
}
