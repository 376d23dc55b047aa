// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFactory): only the member ItemStack uses.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A new, empty meta for the material, or null for AIR. */
    ItemMeta getItemMeta(Material material);
}
