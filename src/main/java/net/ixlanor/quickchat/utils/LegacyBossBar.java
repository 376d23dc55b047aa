package net.ixlanor.quickchat.utils;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Boss bar for servers without org.bukkit.boss.BossBar: an invisible wither named with the title,
 * kept out in front of one player, whose health bar the client shows at the top of the screen.
 * BossBarManager makes one instance per player.
 */
public class LegacyBossBar {

    /** How far in front of the player the wither stays, inside the range where its bar shows. */
    private static final double DISTANCE = 20.0;

    private Entity wither;

    public void send(Player player, String title) {
        destroy(player);
        wither = player.getWorld().spawnEntity(getBarLocation(player), EntityType.WITHER);
        wither.setCustomName(title);
        if (wither instanceof LivingEntity) {
            ((LivingEntity) wither).addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0));
        }
    }

    /**
     * Moves the wither back in front of the player. Called by BossBarManager every few seconds.
     */
    public void teleport(Player player) {
        if (wither != null) {
            wither.teleport(getBarLocation(player));
        }
    }

    public void destroy(Player player) {
        if (wither != null) {
            wither.remove();
            wither = null;
        }
    }

    private Location getBarLocation(Player player) {
        Location location = player.getLocation();
        return location.add(location.getDirection().multiply(DISTANCE));
    }
}
