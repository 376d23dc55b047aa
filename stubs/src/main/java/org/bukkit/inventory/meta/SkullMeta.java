// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): only the members Quickchat calls.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();

    /** The owning player's name, or null. */
    @Deprecated
    String getOwner();
}
