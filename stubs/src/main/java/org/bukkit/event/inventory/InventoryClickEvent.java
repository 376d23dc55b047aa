// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;
    private final ItemStack current;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, ItemStack current) {
        super(view, who);
        this.rawSlot = rawSlot;
        this.current = current;
    }

    /**
     * Returns the item passed in, where Bukkit reads the view's item at the raw slot when called.
     */
    public ItemStack getCurrentItem() {
        return current;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
