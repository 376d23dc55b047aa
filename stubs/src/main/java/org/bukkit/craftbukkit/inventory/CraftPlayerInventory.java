// Stand-in for the server's player inventory (org.bukkit.inventory.PlayerInventory): 36 storage
// slots (0-8 the hotbar, slot 0 held), then boots, leggings, chestplate, helmet (36-39) and the off-hand (40).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayerInventory extends CraftInventory implements PlayerInventory {

    public CraftPlayerInventory(InventoryHolder holder) {
        super(holder, 41, "Inventory");
    }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {items[36], items[37], items[38], items[39]};
    }

    /**
     * Always slot 0 here; the server returns the hotbar slot the player currently holds, which can
     * change.
     */
    public ItemStack getItemInMainHand() {
        return items[0];
    }

    public ItemStack getItemInOffHand() {
        return items[40];
    }

    @Deprecated
    public ItemStack getItemInHand() {
        return items[0];
    }

    @Override
    public boolean add(ItemStack item) {
        for (int i = 0; i < 36; i++) {
            if (items[i] == null) {
                items[i] = item;
                return true;
            }
        }
        return false;
    }
}
