// Stand-in for the Paper API type org.bukkit.entity.ThrownPotion: only the members this project calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends Projectile {
	Collection<PotionEffect> getEffects();
}
