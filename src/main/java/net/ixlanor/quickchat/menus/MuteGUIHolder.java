/*
 * An inventory holder with no state whose getInventory returns null, so only its type tells tagged
 * inventories apart.
 */
package net.ixlanor.quickchat.menus;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class MuteGUIHolder implements InventoryHolder {

    @Override
    public Inventory getInventory() {
        return null;
    }
}
