/*
 * An inventory holder that carries only a snapshot id string; getInventory returns null, so the
 * holder serves as a tag plus that id.
 */
package net.ixlanor.quickchat.menus;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ShowItemHolder implements InventoryHolder {

    private final String snapshotId;

    public ShowItemHolder(String snapshotId) {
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
