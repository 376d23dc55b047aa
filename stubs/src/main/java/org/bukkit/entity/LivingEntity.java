// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only the member Quickchat calls.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {

    boolean addPotionEffect(PotionEffect effect);
}
