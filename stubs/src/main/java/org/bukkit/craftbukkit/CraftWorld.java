// Stand-in for the server's worlds (org.bukkit.World): a name; it spawns text displays.
package org.bukkit.craftbukkit;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftTextDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class CraftWorld implements World {
    private final CraftServer server;
    private final String name;

    CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        if (type != EntityType.TEXT_DISPLAY) {
            throw new IllegalArgumentException("The stand-in server spawns only text displays, not " + type);
        }
        // Any type but a text display throws here, unlike Bukkit, which spawns any spawnable type.
        return new CraftTextDisplay(server, server.nextEntityId(), location);
    }
}
