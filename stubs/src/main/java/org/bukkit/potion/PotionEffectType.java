// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): the effect types Quickchat names.
package org.bukkit.potion;

public final class PotionEffectType {

    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
