// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryCloseEvent): a player closed an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    private static final HandlerList handlers = new HandlerList();
    private final HumanEntity player;

    public InventoryCloseEvent(InventoryView transaction, HumanEntity player) {
        super(transaction);
        this.player = player;
    }

    /**
     * Gives the player passed in; Bukkit returns the view's player.
     */
    public final HumanEntity getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
