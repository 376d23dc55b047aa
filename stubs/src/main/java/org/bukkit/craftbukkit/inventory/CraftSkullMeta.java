// Stand-in for the server's head item meta (org.bukkit.inventory.meta.SkullMeta).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.meta.SkullMeta;

public class CraftSkullMeta extends CraftItemMeta implements SkullMeta {
    private String owner;

    public boolean hasOwner() {
        return owner != null;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public CraftSkullMeta clone() {
        return (CraftSkullMeta) super.clone();
    }
}
