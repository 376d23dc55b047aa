// Stand-in for the server's entities (org.bukkit.entity.Entity): an id, a place, passengers; changes are printed as [entity] lines.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;

public abstract class CraftEntity implements Entity {
    protected final CraftServer server;
    private final UUID uuid;
    protected Location location;
    protected volatile boolean valid = true;
    private volatile Entity vehicle;

    protected CraftEntity(CraftServer server, UUID uuid, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.location = location;
    }

    /** How [entity] lines name this entity. */
    public abstract String describe();

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        if (valid) {
            valid = false;
            server.print("[entity] " + describe() + " removed");
        }
    }

    /**
     * Ignored here, unlike Bukkit, where the entity keeps the flag and isPersistent gives it back.
     */
    public void setPersistent(boolean persistent) {
    }

    /**
     * The name is dropped here, unlike Bukkit, which stores it for getCustomName.
     */
    public void setCustomName(String name) {
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean addPassenger(Entity passenger) {
        ((CraftEntity) passenger).vehicle = this;
        server.print("[entity] " + ((CraftEntity) passenger).describe() + " rides " + describe());
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (((CraftEntity) passenger).vehicle != this) {
            return false;
        }
        ((CraftEntity) passenger).vehicle = null;
        server.print("[entity] " + ((CraftEntity) passenger).describe() + " leaves " + describe());
        return true;
    }
}
