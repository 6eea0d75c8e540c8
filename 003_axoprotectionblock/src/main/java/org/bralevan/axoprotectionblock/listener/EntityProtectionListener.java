/*
 * Turns entity-related Bukkit events into region flag checks and cancels or trims the event when a
 * check denies. For damage, combustion, potion and hanging events, EntityOwnerResolver finds the
 * responsible player. With a player, flagManager's PvP or per-flag checks apply and the player is
 * told why. Without one, only mob-damage or location-based checks run and no message is sent.
 * Projectile launches and lingering splashes hand PvP state to flagManager, and damage that
 * survives every handler feeds combat tagging. Explosions are cancelled outright or lose their
 * protected blocks, and all denial messages share one per-player cooldown map.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.combat.CombatTagManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.FlagCheckResult;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.EntityOwnerResolver;
import org.bukkit.Material;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps no region state of its own; every decision comes from the injected managers, and the only
 * mutable field is the message cooldown map.
 */
public final class EntityProtectionListener implements Listener {

    /**
     * Example: a denial message sent at t=1000 suppresses one at t=1300, but one at t=1500 goes
     * out because 1500-1000 is not below 500.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 500L;

    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final FlagManager flagManager;
    private final CombatTagManager combatTagManager;
    /**
     * Maps a player UUID to the epoch-millis time of the last denial message sent to that player.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public EntityProtectionListener(
        MessagesManager messagesManager,
        RegionManager regionManager,
        ProtectionBlockManager protectionBlockManager,
        FlagManager flagManager,
        CombatTagManager combatTagManager
    ) {
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.flagManager = flagManager;
        this.combatTagManager = combatTagManager;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        // EntityDamageByEntityEvent is a subclass and also reaches this handler, so it is filtered
        // out here and left to onEntityDamageByEntity. Only environmental damage to players, such
        // as falling or fire, is considered.
        if (!(event.getEntity() instanceof Player player) || event instanceof EntityDamageByEntityEvent) {
            return;
        }

        ProtectionRegion region = regionManager.getRegionAt(player.getLocation()).orElse(null);
        // Invincibility needs both conditions: the region's block type must offer INVINCIBLE, and
        // the region must have it allowed.
        if (region != null
            && protectionBlockManager.isFlagAvailable(region, org.bralevan.axoprotectionblock.flag.ProtectionFlag.INVINCIBLE)
            && region.isFlagAllowed(org.bralevan.axoprotectionblock.flag.ProtectionFlag.INVINCIBLE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Null when no player stands behind the damager, for example a mob hit. A player's own hit
        // or a projectile they own resolves to that player.
        Player attacker = EntityOwnerResolver.resolvePlayer(event.getDamager());
        Entity victim = event.getEntity();

        if (victim instanceof Player playerVictim && attacker != null) {
            // Hurting yourself, for example with your own arrow, skips every check and is never
            // cancelled.
            if (attacker.getUniqueId().equals(playerVictim.getUniqueId())) {
                return;
            }
            // The raw damager is passed alongside the resolved player, so the check gets both the
            // projectile or potion and its owner.
            FlagCheckResult result = flagManager.checkPvp(attacker, event.getDamager(), playerVictim);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(attacker, result);
            }
            // Player victims end here, so the ENTITY_DAMAGE flag below only ever applies to
            // non-player victims.
            return;
        }

        if (attacker != null) {
            // A player hurting a mob, animal or other entity is judged by ENTITY_DAMAGE at the
            // victim's location, not the attacker's.
            FlagCheckResult result = flagManager.check(attacker, victim.getLocation(), ProtectionFlag.ENTITY_DAMAGE);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(attacker, result);
            }
        } else {
            // No player is responsible (including a mob hitting a player), so mob-damage rules at
            // the victim's spot decide, and there is nobody to message.
            FlagCheckResult result = flagManager.checkMobDamage(victim.getLocation());
            if (result.denied()) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled runs last and only if no handler cancelled the hit, so a PvP
     * hit denied above never tags either player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSuccessfulPvpDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = EntityOwnerResolver.resolvePlayer(event.getDamager());
        if (attacker != null && !attacker.getUniqueId().equals(victim.getUniqueId())) {
            combatTagManager.tag(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Player shooter = EntityOwnerResolver.resolvePlayer(event.getEntity());
        // Only player-owned projectiles are registered with flagManager at launch.
        if (shooter != null) {
            flagManager.captureProjectilePvpState(event.getEntity(), shooter);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onLingeringPotionSplash(LingeringPotionSplashEvent event) {
        // The cloud inherits whatever flagManager recorded for the potion entity; the null check
        // skips splashes that produced no cloud.
        if (event.getAreaEffectCloud() != null) {
            flagManager.inheritPvpState(event.getEntity(), event.getAreaEffectCloud());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        // Potions without a harmful effect, such as pure healing, are never filtered or tagged.
        if (!hasHarmfulEffects(event.getPotion())) {
            return;
        }

        Player attacker = EntityOwnerResolver.resolvePlayer(event.getPotion());
        if (attacker == null) {
            cancelBlockedMobPotionDamage(event);
            return;
        }

        FlagCheckResult blockedResult = null;
        List<Player> taggedVictims = new ArrayList<>();
        for (LivingEntity affected : event.getAffectedEntities()) {
            // Non-player targets and the thrower are skipped, so a player's harmful potion on mobs
            // is not checked here.
            if (!(affected instanceof Player victim) || victim.getUniqueId().equals(attacker.getUniqueId())) {
                continue;
            }
            FlagCheckResult result = flagManager.checkPvp(attacker, event.getPotion(), victim);
            if (result.denied()) {
                // Zero intensity strips the effect from this victim only; the splash still applies
                // to everyone else.
                event.setIntensity(victim, 0.0D);
                // Only the first denial is kept, so the thrower gets at most one message per
                // splash even if several victims are protected.
                if (blockedResult == null) {
                    blockedResult = result;
                }
            } else if (event.getIntensity(victim) > 0.0D) {
                taggedVictims.add(victim);
            }
        }

        if (blockedResult != null) {
            sendBlocked(attacker, blockedResult);
        }
        for (Player victim : taggedVictims) {
            combatTagManager.tag(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        if (!hasHarmfulEffects(event.getEntity())) {
            return;
        }

        Player attacker = EntityOwnerResolver.resolvePlayer(event.getEntity());
        if (attacker == null) {
            removeBlockedMobCloudDamage(event);
            return;
        }

        FlagCheckResult blockedResult = null;
        // Denied victims are collected and removed after the loop, because removing from the list
        // while iterating it would throw ConcurrentModificationException.
        List<LivingEntity> removed = new ArrayList<>();
        List<Player> taggedVictims = new ArrayList<>();
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim) || victim.getUniqueId().equals(attacker.getUniqueId())) {
                continue;
            }
            FlagCheckResult result = flagManager.checkPvp(attacker, event.getEntity(), victim);
            if (result.denied()) {
                removed.add(affected);
                if (blockedResult == null) {
                    blockedResult = result;
                }
            } else {
                taggedVictims.add(victim);
            }
        }

        event.getAffectedEntities().removeAll(removed);
        if (blockedResult != null) {
            sendBlocked(attacker, blockedResult);
        }
        for (Player victim : taggedVictims) {
            combatTagManager.tag(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityCombustByEntity(EntityCombustByEntityEvent event) {
        // Only burning a player is controlled; setting mobs or other entities on fire passes
        // through.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = EntityOwnerResolver.resolvePlayer(event.getCombuster());
        // Fire from a source with no player behind it falls back to the mob-damage rule at the
        // victim's location.
        if (attacker == null) {
            FlagCheckResult result = flagManager.checkMobDamage(victim.getLocation());
            if (result.denied()) {
                event.setCancelled(true);
            }
            return;
        }

        if (attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        FlagCheckResult result = flagManager.checkPvp(attacker, event.getCombuster(), victim);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(attacker, result);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Any right-click on an entity uses the INTERACT flag at the entity's position, not the
        // player's.
        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getRightClicked().getLocation(), ProtectionFlag.INTERACT);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getRightClicked().getLocation(), ProtectionFlag.INTERACT);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        Player remover = EntityOwnerResolver.resolvePlayer(event.getRemover());
        Hanging hanging = event.getEntity();

        // A player-caused break of a painting or item frame uses the player-aware ENTITY_DAMAGE
        // check with a message. Otherwise only the location-based check applies, silently.
        if (remover != null) {
            FlagCheckResult result = flagManager.check(remover, hanging.getLocation(), ProtectionFlag.ENTITY_DAMAGE);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(remover, result);
            }
        } else if (flagManager.check(hanging.getLocation(), ProtectionFlag.ENTITY_DAMAGE).denied()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The flag depends on the exploding entity. For example, a creeper yields
        // CREEPER_EXPLOSION and a ghast fireball yields GHAST_FIREBALL.
        ProtectionFlag explosionFlag = explosionFlag(event.getEntity());
        // A denial at the explosion's centre cancels the whole blast.
        if (flagManager.checkExplosion(event.getLocation(), explosionFlag).denied()) {
            event.setCancelled(true);
            return;
        }

        // If the blast itself is allowed, each block is still tested, so an explosion outside a
        // region can't break blocks inside one.
        event.blockList().removeIf(block -> flagManager.isExplosionProtected(block, explosionFlag));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block-sourced explosions have no entity, so they always use the generic EXPLOSIONS flag.
        if (flagManager.checkExplosion(event.getBlock().getLocation(), ProtectionFlag.EXPLOSIONS).denied()) {
            event.setCancelled(true);
            return;
        }

        event.blockList().removeIf(block -> flagManager.isExplosionProtected(block, ProtectionFlag.EXPLOSIONS));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        ProtectionFlag flag = entityChangeFlag(event);
        // Only enderman griefing and farmland changes are controlled; every other block change by
        // an entity is left alone.
        if (flag == null) {
            return;
        }

        // Farmland trampled by a player gets the player-aware check and a message. Trampling by a
        // mob uses the block-only check.
        Player player = EntityOwnerResolver.resolvePlayer(event.getEntity());
        if (player != null) {
            FlagCheckResult result = flagManager.check(player, event.getBlock(), flag);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(player, result);
            }
        } else if (flagManager.check(event.getBlock(), flag).denied()) {
            event.setCancelled(true);
        }
    }

    private void sendBlocked(Player player, FlagCheckResult result) {
        // A blank message key means the denial is silent.
        if (player == null || result.messageKey().isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastMessage = messageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        // The timestamp is stored only when a message actually goes out, so suppressed attempts
        // don't extend the cooldown.
        messageCooldowns.put(player.getUniqueId(), now);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    /**
     * Order matters: type checks run before the projectile check, and any entity not matched, or a
     * null one, falls back to EXPLOSIONS.
     */
    private ProtectionFlag explosionFlag(Entity entity) {
        if (entity == null) {
            return ProtectionFlag.EXPLOSIONS;
        }
        if (entity.getType() == EntityType.CREEPER) {
            return ProtectionFlag.CREEPER_EXPLOSION;
        }
        if (entity.getType() == EntityType.WITHER || entity.getType() == EntityType.WITHER_SKULL) {
            return ProtectionFlag.WITHER_DAMAGE;
        }
        // Decided by the shooter, so only fireballs whose shooter is a Ghast map to
        // GHAST_FIREBALL.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Ghast) {
            return ProtectionFlag.GHAST_FIREBALL;
        }
        return ProtectionFlag.EXPLOSIONS;
    }

    private ProtectionFlag entityChangeFlag(EntityChangeBlockEvent event) {
        // Checked before the block type, so an enderman changing farmland counts as
        // ENDERMAN_GRIEF, not trampling.
        if (event.getEntity().getType() == EntityType.ENDERMAN) {
            return ProtectionFlag.ENDERMAN_GRIEF;
        }
        if (event.getBlock().getType() == Material.FARMLAND) {
            return ProtectionFlag.TRAMPLE_BLOCKS;
        }
        return null;
    }

    /**
     * For potions with no player thrower, player victims standing where mob damage is denied get
     * zero intensity; non-player targets are unaffected.
     */
    private void cancelBlockedMobPotionDamage(PotionSplashEvent event) {
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (affected instanceof Player victim) {
                FlagCheckResult result = flagManager.checkMobDamage(victim.getLocation());
                if (result.denied()) {
                    event.setIntensity(victim, 0.0D);
                }
            }
        }
    }

    /**
     * Collects first and removes afterwards, for the same iteration reason as in
     * onAreaEffectCloudApply.
     */
    private void removeBlockedMobCloudDamage(AreaEffectCloudApplyEvent event) {
        List<LivingEntity> removed = new ArrayList<>();
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (affected instanceof Player victim && flagManager.checkMobDamage(victim.getLocation()).denied()) {
                removed.add(affected);
            }
        }
        event.getAffectedEntities().removeAll(removed);
    }

    private boolean hasHarmfulEffects(ThrownPotion potion) {
        return hasHarmfulEffects(potion.getEffects());
    }

    private boolean hasHarmfulEffects(AreaEffectCloud cloud) {
        // Custom effects are checked first; the base potion type's effects are consulted only if
        // its type is not null.
        if (hasHarmfulEffects(cloud.getCustomEffects())) {
            return true;
        }
        return cloud.getBasePotionType() != null && hasHarmfulEffects(cloud.getBasePotionType().getPotionEffects());
    }

    private boolean hasHarmfulEffects(Iterable<PotionEffect> effects) {
        for (PotionEffect effect : effects) {
            if (isHarmful(effect.getType())) {
                return true;
            }
        }
        return false;
    }

    private boolean isHarmful(PotionEffectType type) {
        // Matches on the key path alone, ignoring the namespace; any effect type not listed here,
        // including unknown ones, counts as harmless.
        return switch (type.getKey().getKey()) {
            case "instant_damage", "poison", "wither", "slowness", "weakness", "blindness", "darkness",
                "hunger", "mining_fatigue", "nausea", "levitation", "bad_omen", "unluck" -> true;
            default -> false;
        };
    }
}
