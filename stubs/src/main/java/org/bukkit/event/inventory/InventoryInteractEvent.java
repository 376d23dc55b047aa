// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryInteractEvent): a player acting in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity who;
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction, HumanEntity who) {
        super(transaction);
        this.who = who;
    }

    /**
     * Gives the entity passed in; Bukkit returns the view's player.
     */
    public HumanEntity getWhoClicked() {
        return who;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean toCancel) {
        this.cancelled = toCancel;
    }
}
