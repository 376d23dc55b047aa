// Stand-in for the server's inventories (org.bukkit.inventory.Inventory): slots, holder and title.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;

    public CraftInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        // Stores the given stack object itself, so later changes to it show in the slot; the
        // server stores a copy.
        items[index] = item;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Puts item into the first empty slot; false when full. */
    public boolean add(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                items[i] = item;
                return true;
            }
        }
        return false;
    }
}
