// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): only its constructor is called, for a
// LivingEntity the stand-in server never spawns.
package org.bukkit.potion;

public class PotionEffect {

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
    }
}
