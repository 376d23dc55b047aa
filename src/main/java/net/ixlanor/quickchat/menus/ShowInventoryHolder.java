/*
 * An inventory holder that carries only a snapshot id string; getInventory returns null, so the
 * holder serves as a tag plus that id.
 */
package net.ixlanor.quickchat.menus;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ShowInventoryHolder implements InventoryHolder {

    private final String snapshotId;

    public ShowInventoryHolder(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
