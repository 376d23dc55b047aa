// Stand-in for the server's item factory (org.bukkit.inventory.ItemFactory): the meta a material starts with.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftItemFactory implements ItemFactory {

    public ItemMeta getItemMeta(Material material) {
        if (material == null || material == Material.AIR) {
            return null;
        }
        return new CraftItemMeta();
    }
}
