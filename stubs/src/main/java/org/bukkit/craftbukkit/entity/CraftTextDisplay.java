// Stand-in for the server's text display entity (org.bukkit.entity.TextDisplay): its text is printed as it changes.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CraftTextDisplay extends CraftEntity implements TextDisplay {
    private final int id;
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    public CraftTextDisplay(CraftServer server, int id, Location location) {
        super(server, UUID.randomUUID(), location);
        this.id = id;
        server.print("[entity] " + describe() + " spawned in " + location.getWorld().getName()
                + " at " + location.getX() + ", " + location.getY() + ", " + location.getZ());
    }

    @Override
    public String describe() {
        return "TEXT_DISPLAY#" + id;
    }

    /**
     * The text is only printed, not stored, and the setters below keep nothing at all, whereas the
     * server holds each of these settings on the entity.
     */
    public void setText(String text) {
        server.print("[entity] " + describe() + " text: " + text);
    }

    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setViewRange(float range) {
    }

    public void setInterpolationDuration(int duration) {
    }

    public void setInterpolationDelay(int ticks) {
    }

    public void setBackgroundColor(Color color) {
    }

    public void setShadowed(boolean shadow) {
    }

    public void setAlignment(TextAlignment alignment) {
    }
}
