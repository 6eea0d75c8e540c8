// Stand-in for the Paper API type org.bukkit.entity.AreaEffectCloud: only the members this project calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
	List<PotionEffect> getCustomEffects();

	PotionType getBasePotionType();

	ProjectileSource getSource();
}
