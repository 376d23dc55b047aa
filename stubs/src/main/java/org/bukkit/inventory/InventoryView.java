// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): only the members Quickchat calls.
package org.bukkit.inventory;

public interface InventoryView {
    /** The open menu; for a player with no menu open, the player's own crafting view. */
    Inventory getTopInventory();

    String getTitle();
}
