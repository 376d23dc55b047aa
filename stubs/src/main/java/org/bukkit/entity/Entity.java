// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members Quickchat calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();

    void remove();

    void setPersistent(boolean persistent);

    void setCustomName(String name);

    Entity getVehicle();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);
}
