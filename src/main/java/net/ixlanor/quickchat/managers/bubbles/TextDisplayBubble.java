/*
 * Wraps one text display entity that shows the bubble's lines, is styled on creation, and rides
 * the player as a passenger. The constructor spawns the entity immediately, so it needs a thread
 * where spawning in that world is allowed; ChatBubbleManager calls it from the player's entity
 * task. On Folia, removal and teleports are queued on the entity's own scheduler; on other servers
 * they run directly.
 */
package net.ixlanor.quickchat.managers.bubbles;

import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

public class TextDisplayBubble implements ChatBubble {

    /**
     * Volatile and set to null by remove, so later calls from any thread see the bubble as gone.
     */
    private volatile TextDisplay entity;

    public TextDisplay getEntity() {
        return entity;
    }

    public TextDisplayBubble(Location location, List<String> lines, String backgroundColor, float viewDistance) {
        this.entity = (TextDisplay) location.getWorld().spawnEntity(location, EntityType.TEXT_DISPLAY);
        this.entity.setText(String.join("\n", lines));
        this.entity.setBillboard(Display.Billboard.CENTER);
        this.entity.setViewRange(viewDistance);
        // Non-persistent, so the entity is not saved with its chunk and does not survive a
        // restart.
        this.entity.setPersistent(false);
        this.entity.setInterpolationDuration(0);
        this.entity.setInterpolationDelay(-1);
        applyBackgroundColor(backgroundColor);
        this.entity.setShadowed(true);
        this.entity.setAlignment(TextDisplay.TextAlignment.CENTER);
    }

    private void applyBackgroundColor(String backgroundColor) {
        // A null, empty or "none" value gives a fully transparent background.
        if (backgroundColor == null || backgroundColor.isEmpty() || backgroundColor.equalsIgnoreCase("none")) {
            entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            return;
        }
        try {
            String hex = backgroundColor.startsWith("#") ? backgroundColor.substring(1) : backgroundColor;
            // For example, "#80000000" gives alpha 128 with black, and six digits such as "FF0000"
            // give opaque red. Other lengths keep the entity's default background, and invalid hex
            // digits are ignored.
            if (hex.length() == 8) {
                int a = Integer.parseInt(hex.substring(0, 2), 16);
                int r = Integer.parseInt(hex.substring(2, 4), 16);
                int g = Integer.parseInt(hex.substring(4, 6), 16);
                int b = Integer.parseInt(hex.substring(6, 8), 16);
                entity.setBackgroundColor(Color.fromARGB(a, r, g, b));
            } else if (hex.length() == 6) {
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                entity.setBackgroundColor(Color.fromRGB(r, g, b));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void mountOn(Player player, double heightOffset) {
        TextDisplay td = this.entity;
        if (td == null || !td.isValid()) return;

        try {
            Transformation t = td.getTransformation();
            // Only the translation is replaced, lifting the text by heightOffset above the mount
            // point; the rotations and scale are kept.
            td.setTransformation(new Transformation(
                    new Vector3f(0f, (float) heightOffset, 0f),
                    t.getLeftRotation(),
                    t.getScale(),
                    t.getRightRotation()
            ));
        } catch (Exception ignored) {
        }

        // Riding the player lets the bubble follow the player's movement without any teleports
        // from the tick loop.
        player.addPassenger(td);
    }

    @Override
    public void updateLocation(Location location) {
        TextDisplay td = this.entity;
        if (td == null || !td.isValid()) return;

        // On Folia the teleport is queued on the entity's scheduler, and validity is checked again
        // there because the entity may be removed first.
        if (FoliaUtils.isFolia()) {
            FoliaUtils.runEntityTask(Quickchat.getInstance(), td, () -> {
                if (td.isValid()) {
                    FoliaUtils.teleport(td, location);
                }
            });
        } else {
            td.teleport(location);
        }
    }

    @Override
    public void remove() {
        final TextDisplay td = this.entity;
        // Cleared before anything else, so a second call returns at once and this object removes
        // its entity only once.
        this.entity = null;
        if (td == null) return;

        Runnable task = () -> {
            try {
                // The entity is dismounted first and then removed, and a failure in either step is
                // ignored separately.
                Entity vehicle = td.getVehicle();
                if (vehicle != null) {
                    vehicle.removePassenger(td);
                }
            } catch (Exception ignored) {
            }
            try {
                td.remove();
            } catch (Exception ignored) {
            }
        };

        if (FoliaUtils.isFolia()) {
            FoliaUtils.runEntityTask(Quickchat.getInstance(), td, task);
        } else {
            task.run();
        }
    }
}
