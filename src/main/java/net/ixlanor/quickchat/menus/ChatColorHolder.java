package net.ixlanor.quickchat.menus;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as the chat colour menu and carries the page it shows; getInventory always
 * returns null.
 */
public class ChatColorHolder implements InventoryHolder {

    private final int page;

    public ChatColorHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
