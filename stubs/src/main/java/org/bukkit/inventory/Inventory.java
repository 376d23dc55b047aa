// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members Quickchat calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    /** The item in the slot, or null if it is empty. */
    ItemStack getItem(int index);

    /** A null item empties the slot. */
    void setItem(int index, ItemStack item);

    void clear();

    /** The holder given to Bukkit.createInventory, or null. */
    InventoryHolder getHolder();
}
