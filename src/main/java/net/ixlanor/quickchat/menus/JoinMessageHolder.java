package net.ixlanor.quickchat.menus;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as the join message menu and carries its current page. The page changes
 * when the open menu is reused for another page; getInventory always returns null.
 */
public class JoinMessageHolder implements InventoryHolder {

    private int page;

    public JoinMessageHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
