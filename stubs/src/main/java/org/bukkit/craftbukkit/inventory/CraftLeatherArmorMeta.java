// Stand-in for the server's dyed leather armour meta (org.bukkit.inventory.meta.LeatherArmorMeta).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class CraftLeatherArmorMeta extends CraftItemMeta implements LeatherArmorMeta {
    private Color color;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public CraftLeatherArmorMeta clone() {
        return (CraftLeatherArmorMeta) super.clone();
    }
}
