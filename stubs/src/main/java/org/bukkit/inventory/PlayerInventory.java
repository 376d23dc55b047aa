// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): only the members Quickchat calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Boots, leggings, chestplate, helmet, in that order; empty slots are null. */
    ItemStack[] getArmorContents();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    /** The item in the main hand. */
    @Deprecated
    ItemStack getItemInHand();
}
