// Stand-in for the server's open-menu view (org.bukkit.inventory.InventoryView).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class CraftInventoryView implements InventoryView {
    private final CraftInventory top;

    public CraftInventoryView(CraftInventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return top.getTitle();
    }
}
