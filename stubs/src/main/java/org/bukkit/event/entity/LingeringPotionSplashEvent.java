// Stand-in for the Paper API type org.bukkit.event.entity.LingeringPotionSplashEvent: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

/** A lingering potion bursts and leaves a cloud. */
public class LingeringPotionSplashEvent extends ProjectileHitEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final AreaEffectCloud cloud;

    public LingeringPotionSplashEvent(ThrownPotion potion, AreaEffectCloud cloud) {
        super(potion);
        this.cloud = cloud;
    }

    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    /** The cloud the potion leaves. */
    public AreaEffectCloud getAreaEffectCloud() {
        return cloud;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
