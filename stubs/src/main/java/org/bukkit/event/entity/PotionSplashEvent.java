// Stand-in for the Paper API type org.bukkit.event.entity.PotionSplashEvent: only the members this project calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

/** A splash potion bursts; each affected entity has an intensity from 0 to 1, and an entity set to 0 is spared. */
public class PotionSplashEvent extends ProjectileHitEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Map<LivingEntity, Double> affectedEntities;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        super(potion);
        this.affectedEntities = new HashMap<>(affectedEntities);
    }

    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    public ThrownPotion getPotion() {
        return getEntity();
    }

    /** The entities the potion still affects (a copy). */
    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(affectedEntities.keySet());
    }

    /** The intensity for an entity, 0 when it is not affected. */
    public double getIntensity(LivingEntity entity) {
        return affectedEntities.getOrDefault(entity, 0.0);
    }

    /** Sets the intensity for an entity (at most 1); 0 or less removes it from the affected. */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) {
            affectedEntities.remove(entity);
        } else {
            affectedEntities.put(entity, Math.min(intensity, 1.0));
        }
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
