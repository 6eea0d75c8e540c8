/*
 * Enforces region protection flags on entity events: damage, potion splashes and clouds, fire,
 * interaction, hanging breaks, explosions and block changes by endermen or trampling. Most
 * handlers first resolve who is ultimately responsible through resolveDamageAttacker, which
 * follows shooters, cloud sources, fang owners and TNT sources to a DamageAttacker holding an
 * optional player and the flag to test. Player-caused actions are checked with that player through
 * FlagManager and answered with a rate-limited message from sendBlocked, while other causes are
 * checked against the location alone. Players in an invincible region take no damage. PvP hits
 * that succeed are combat-tagged at MONITOR priority.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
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
import org.bukkit.projectiles.ProjectileSource;

public final class EntityProtectionListener implements Listener {

    /**
     * Minimum gap between two blocked-action messages to the same player, so repeated hits within
     * 500 ms produce a single message.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 500L;

    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final FlagManager flagManager;
    private final CombatTagManager combatTagManager;
    /**
     * Epoch millis of the last blocked message per player UUID, read and written only by
     * sendBlocked.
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
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Damage with a damager entity is left to onEntityDamageByEntity, so this handler only
        // sees causes such as falls, fire or block explosions.
        if (event instanceof EntityDamageByEntityEvent) {
            return;
        }

        if (isInvincible(player)) {
            event.setCancelled(true);
            return;
        }

        // A block explosion has no source entity, so it is checked against the generic EXPLOSIONS
        // flag at the player's position. Other causes pass through untouched.
        if (event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                && flagManager.checkExplosion(player.getLocation(), ProtectionFlag.EXPLOSIONS).denied()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // The damager is resolved first so that an arrow or a potion counts as the player who
        // fired it.
        DamageAttacker attacker = resolveDamageAttacker(event.getDamager());
        Entity victim = event.getEntity();

        if (victim instanceof Player playerVictim && isInvincible(playerVictim)) {
            event.setCancelled(true);
            return;
        }

        // PvP branch. A player hurting themselves, for example with their own arrow, is exempt
        // from every check.
        if (victim instanceof Player playerVictim && attacker.player() != null) {
            if (attacker.player().getUniqueId().equals(playerVictim.getUniqueId())) {
                return;
            }

            // The direct damager, such as the arrow, is passed along with the resolved player. A
            // denial cancels the hit and tells the attacker why.
            FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getDamager(), playerVictim);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(attacker.player(), result);
            }
            return;
        }

        // A player hitting a non-player. Here attacker.flag() is always PLAYER_DAMAGE, because
        // only DamageAttacker.player sets a player. It is checked at the victim's location.
        if (attacker.player() != null) {
            FlagCheckResult result = flagManager.check(attacker.player(), victim.getLocation(), attacker.flag());
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(attacker.player(), result);
            }
            return;
        }

        // isExplosion is true for the explosion causes, and also when the damager maps to a
        // specific explosion flag whatever the cause. For example, a wither skull hit with cause
        // PROJECTILE gives WITHER_DAMAGE, which is not EXPLOSIONS, so it is treated as an
        // explosion.
        ProtectionFlag explosionFlag = explosionFlag(event.getDamager());
        boolean isExplosion = event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || explosionFlag != ProtectionFlag.EXPLOSIONS;
        FlagCheckResult result;
        if (victim instanceof Player playerVictim) {
            // A mob hurting a player uses the victim-aware checkMobDamage. Example: a creeper
            // resolves to MOB_DAMAGE because it is a LivingEntity, and explosionFlag gives
            // CREEPER_EXPLOSION. The check is therefore checkMobDamage(player, location,
            // CREEPER_EXPLOSION).
            if (attacker.flag() == ProtectionFlag.MOB_DAMAGE) {
                result = isExplosion
                        ? flagManager.checkMobDamage(playerVictim, victim.getLocation(), explosionFlag)
                        : flagManager.checkMobDamage(playerVictim, victim.getLocation());
            } else if (isExplosion) {
                result = flagManager.checkExplosion(victim.getLocation(), explosionFlag);
            } else {
                result = flagManager.check(victim.getLocation(), attacker.flag());
            }
        } else if (attacker.flag() == ProtectionFlag.MOB_DAMAGE) {
            result = flagManager.checkMobDamage(victim.getLocation());
        } else if (isExplosion) {
            result = flagManager.checkExplosion(victim.getLocation(), explosionFlag);
        } else {
            result = flagManager.check(victim.getLocation(), attacker.flag());
        }
        if (result.denied()) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR with ignoreCancelled means only PvP damage that survived every other handler tags
     * both players. Self-damage never tags.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSuccessfulPvpDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        DamageAttacker attacker = resolveDamageAttacker(event.getDamager());
        if (attacker.player() == null || attacker.player().getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        combatTagManager.tag(attacker.player(), victim);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // The launch is resolved through the projectile itself, which reaches its shooter.
        // Projectiles from mobs or dispensers are not recorded.
        Player shooter = resolveDamageAttacker(event.getEntity()).player();
        if (shooter != null) {
            flagManager.captureProjectilePvpState(event.getEntity(), shooter);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onLingeringPotionSplash(LingeringPotionSplashEvent event) {
        // The cloud spawned by a lingering potion takes over the PvP state recorded on the thrown
        // potion, because the cloud is what applies effects later.
        if (event.getAreaEffectCloud() != null) {
            flagManager.inheritPvpState(event.getEntity(), event.getAreaEffectCloud());
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        // Potions whose effects are all outside isHarmful skip every check, so healing or speed
        // splashes are never blocked.
        if (!hasHarmfulEffects(event.getPotion())) {
            return;
        }

        DamageAttacker attacker = resolveDamageAttacker(event.getPotion());
        // With no player thrower, each player victim is checked against the damage flag alone, and
        // no message is sent.
        if (attacker.player() == null) {
            cancelBlockedPotionDamage(event, attacker.flag());
            return;
        }

        FlagCheckResult blockedResult = null;
        List<Player> taggedVictims = new java.util.ArrayList<>();

        for (LivingEntity affected : event.getAffectedEntities()) {
            // Non-player targets and the thrower themselves are left with their normal intensity.
            if (!(affected instanceof Player victim) || victim.getUniqueId().equals(attacker.player().getUniqueId())) {
                continue;
            }

            if (isInvincible(victim)) {
                // Setting a victim's intensity to zero strips the effect from that victim only,
                // without cancelling the splash for the others.
                event.setIntensity(victim, 0.0D);
                continue;
            }

            FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getPotion(), victim);
            if (result.denied()) {
                event.setIntensity(victim, 0.0D);
                // Only the first denial is kept, so the thrower gets at most one message per
                // splash, further limited by the cooldown.
                if (blockedResult == null) {
                    blockedResult = result;
                }
                continue;
            }

            // Only victims who still receive the effect are tagged, so a victim the event already
            // set to zero intensity starts no combat.
            if (event.getIntensity(victim) > 0.0D) {
                taggedVictims.add(victim);
            }
        }

        if (blockedResult != null) {
            sendBlocked(attacker.player(), blockedResult);
        }

        for (Player victim : taggedVictims) {
            combatTagManager.tag(attacker.player(), victim);
        }
    }

    /**
     * Works like onPotionSplash, but a cloud application has no per-victim intensity, so denied
     * victims are removed from the affected list instead.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        if (!hasHarmfulEffects(event.getEntity())) {
            return;
        }

        DamageAttacker attacker = resolveDamageAttacker(event.getEntity());
        if (attacker.player() == null) {
            removeBlockedCloudDamage(event, attacker.flag());
            return;
        }

        FlagCheckResult blockedResult = null;
        List<LivingEntity> removed = new java.util.ArrayList<>();
        List<Player> taggedVictims = new java.util.ArrayList<>();

        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim) || victim.getUniqueId().equals(attacker.player().getUniqueId())) {
                continue;
            }

            if (isInvincible(victim)) {
                // Removals are collected and applied after the loop, because removing from the
                // list while iterating it would throw a ConcurrentModificationException.
                removed.add(affected);
                continue;
            }

            FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getEntity(), victim);
            if (result.denied()) {
                removed.add(affected);
                if (blockedResult == null) {
                    blockedResult = result;
                }
                continue;
            }

            // Every allowed victim is tagged here, since a cloud has no intensity to test.
            taggedVictims.add(victim);
        }

        event.getAffectedEntities().removeAll(removed);

        if (blockedResult != null) {
            sendBlocked(attacker.player(), blockedResult);
        }

        for (Player victim : taggedVictims) {
            combatTagManager.tag(attacker.player(), victim);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityCombustByEntity(EntityCombustByEntityEvent event) {
        // Covers fire set by an entity, such as a burning arrow. Only player victims are checked.
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        if (isInvincible(victim)) {
            event.setCancelled(true);
            return;
        }

        DamageAttacker attacker = resolveDamageAttacker(event.getCombuster());
        if (attacker.player() == null) {
            // A non-player source is checked with the victim-aware overload, so a mob-caused fire
            // goes through checkMobDamage.
            FlagCheckResult result = checkDamageFlag(victim, victim.getLocation(), attacker.flag());
            if (result.denied()) {
                event.setCancelled(true);
            }
            return;
        }

        // Setting yourself on fire is never blocked.
        if (attacker.player().getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getCombuster(), victim);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(attacker.player(), result);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Any right-click on an entity needs the INTERACT flag at the entity's location, not at
        // the player's.
        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getRightClicked().getLocation(), ProtectionFlag.INTERACT);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        // Armor stand manipulation uses the same INTERACT check at the stand's location.
        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getRightClicked().getLocation(), ProtectionFlag.INTERACT);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // The remover is resolved like a damager, so an arrow shot by a player at an item frame is
        // checked as that player.
        DamageAttacker remover = resolveDamageAttacker(event.getRemover());
        Hanging hanging = event.getEntity();

        if (remover.player() != null) {
            FlagCheckResult result = flagManager.check(remover.player(), hanging.getLocation(), remover.flag());
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(remover.player(), result);
            }
            return;
        }

        // A non-player remover is checked at the hanging's location with no victim.
        if (checkDamageFlag(hanging.getLocation(), remover.flag()).denied()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The whole explosion is cancelled if its origin is denied. Otherwise only the
        // individually protected blocks are dropped from the block list, so the blast still
        // destroys blocks elsewhere. Example: TNT lit just outside a region damages the outside
        // but spares the region's blocks.
        ProtectionFlag explosionFlag = explosionFlag(event.getEntity());
        if (flagManager.checkExplosion(event.getLocation(), explosionFlag).denied()) {
            event.setCancelled(true);
            return;
        }

        event.blockList().removeIf(block -> flagManager.isExplosionProtected(block, explosionFlag));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block explosions have no source entity, so both stages use the generic EXPLOSIONS flag.
        if (flagManager.checkExplosion(event.getBlock().getLocation(), ProtectionFlag.EXPLOSIONS).denied()) {
            event.setCancelled(true);
            return;
        }

        event.blockList().removeIf(block -> flagManager.isExplosionProtected(block, ProtectionFlag.EXPLOSIONS));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Only enderman block changes and changes to farmland are checked. Every other entity
        // block change returns early.
        ProtectionFlag flag = entityChangeFlag(event);
        if (flag == null) {
            return;
        }

        // The owner is resolved with EntityOwnerResolver here, not with resolveDamageAttacker.
        Player player = EntityOwnerResolver.resolvePlayer(event.getEntity());
        if (player != null) {
            FlagCheckResult result = flagManager.check(player, event.getBlock(), flag);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(player, result);
            }
            return;
        }

        if (flagManager.check(event.getBlock(), flag).denied()) {
            event.setCancelled(true);
        }
    }

    private void sendBlocked(Player player, FlagCheckResult result) {
        // A blank message key means a silent denial: the event is still cancelled, but nothing is
        // sent.
        if (player == null || result.messageKey().isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        // A player never messaged defaults to 0, so the first message always passes. Example: a
        // message at t=1000 is sent, one at 1300 is dropped because 300 < 500, and one at 1600 is
        // sent.
        long lastMessage = messageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        messageCooldowns.put(player.getUniqueId(), now);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    private boolean isInvincible(Player player) {
        // A player is invincible only inside a region where INVINCIBLE is both available through
        // the protection block and effectively allowed. Outside any region it is always false.
        ProtectionRegion region = regionManager.getRegionAt(player.getLocation()).orElse(null);
        return region != null
                && protectionBlockManager.isFlagAvailable(region, ProtectionFlag.INVINCIBLE)
                && flagManager.isFlagEffectivelyAllowed(region, ProtectionFlag.INVINCIBLE);
    }

    /**
     * Maps a damager to the flag used for its explosion. A null damager, primed TNT and any other
     * entity get the generic EXPLOSIONS flag.
     */
    private ProtectionFlag explosionFlag(org.bukkit.entity.Entity entity) {
        if (entity == null) {
            return ProtectionFlag.EXPLOSIONS;
        }

        if (entity.getType() == EntityType.CREEPER) {
            return ProtectionFlag.CREEPER_EXPLOSION;
        }

        if (entity.getType() == EntityType.WITHER || entity.getType() == EntityType.WITHER_SKULL) {
            return ProtectionFlag.WITHER_DAMAGE;
        }

        // A ghast fireball is recognised by its shooter being a ghast, since the projectile itself
        // is not a Ghast.
        if (entity instanceof Ghast || (entity instanceof Projectile projectile && projectile.getShooter() instanceof Ghast)) {
            return ProtectionFlag.GHAST_FIREBALL;
        }

        return ProtectionFlag.EXPLOSIONS;
    }

    /**
     * The enderman check runs first, so an enderman changing farmland is judged by ENDERMAN_GRIEF.
     * A null result tells the caller to skip the event.
     */
    private ProtectionFlag entityChangeFlag(EntityChangeBlockEvent event) {
        if (event.getEntity().getType() == EntityType.ENDERMAN) {
            return ProtectionFlag.ENDERMAN_GRIEF;
        }

        if (event.getBlock().getType() == Material.FARMLAND) {
            return ProtectionFlag.TRAMPLE_BLOCKS;
        }

        return null;
    }

    /**
     * Used when a splash has no player thrower. Denied player victims get zero intensity and no
     * one is messaged.
     */
    private void cancelBlockedPotionDamage(PotionSplashEvent event, ProtectionFlag damageFlag) {
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) {
                continue;
            }

            FlagCheckResult result = checkDamageFlag(victim, victim.getLocation(), damageFlag);
            if (result.denied()) {
                event.setIntensity(victim, 0.0D);
            }
        }
    }

    /**
     * Cloud version of cancelBlockedPotionDamage. Removal is deferred until after the loop for the
     * same iteration reason.
     */
    private void removeBlockedCloudDamage(AreaEffectCloudApplyEvent event, ProtectionFlag damageFlag) {
        List<LivingEntity> removed = new java.util.ArrayList<>();

        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) {
                continue;
            }

            FlagCheckResult result = checkDamageFlag(victim, victim.getLocation(), damageFlag);
            if (result.denied()) {
                removed.add(affected);
            }
        }

        event.getAffectedEntities().removeAll(removed);
    }

    /**
     * Location-only overload for non-player targets such as hangings. MOB_DAMAGE is the one flag
     * routed to checkMobDamage.
     */
    private FlagCheckResult checkDamageFlag(Location location, ProtectionFlag flag) {
        if (flag == ProtectionFlag.MOB_DAMAGE) {
            return flagManager.checkMobDamage(location);
        }

        return flagManager.check(location, flag);
    }

    /**
     * Player overload. Only MOB_DAMAGE uses the victim; every other flag is checked by location
     * alone.
     */
    private FlagCheckResult checkDamageFlag(Player victim, Location location, ProtectionFlag flag) {
        if (flag == ProtectionFlag.MOB_DAMAGE) {
            return flagManager.checkMobDamage(victim, location);
        }

        return flagManager.check(location, flag);
    }

    /**
     * Each resolution starts with a fresh visited set, so separate events never share loop state.
     */
    private DamageAttacker resolveDamageAttacker(Entity entity) {
        return resolveDamageAttacker(entity, new HashSet<>());
    }

    // The visited set stops the owner chain from looping back onto an entity already seen.
    private DamageAttacker resolveDamageAttacker(Entity entity, Set<UUID> visited) {
        // A null entity, or one reached twice in the same chain, resolves to generic ENTITY_DAMAGE
        // with no player.
        if (entity == null || !visited.add(entity.getUniqueId())) {
            return DamageAttacker.entity();
        }

        if (entity instanceof Player player) {
            return DamageAttacker.player(player);
        }

        if (entity instanceof Projectile projectile) {
            return resolveProjectileSource(projectile.getShooter(), visited);
        }

        if (entity instanceof AreaEffectCloud cloud) {
            return resolveProjectileSource(cloud.getSource(), visited);
        }

        if (entity instanceof EvokerFangs fangs) {
            return resolveDamageAttacker(fangs.getOwner(), visited);
        }

        // Primed TNT with no source falls through to the final ENTITY_DAMAGE, because TNTPrimed is
        // not a LivingEntity.
        if (entity instanceof TNTPrimed primedTnt && primedTnt.getSource() != null) {
            return resolveDamageAttacker(primedTnt.getSource(), visited);
        }

        // Armor stands are LivingEntity, so this test must come before the mob test to keep them
        // out of MOB_DAMAGE.
        if (entity instanceof ArmorStand) {
            return DamageAttacker.entity();
        }

        if (entity instanceof LivingEntity) {
            return DamageAttacker.mob();
        }

        return DamageAttacker.entity();
    }

    /**
     * A source that is neither a player nor an entity, such as a dispenser's block source,
     * resolves to ENTITY_DAMAGE.
     */
    private DamageAttacker resolveProjectileSource(ProjectileSource source, Set<UUID> visited) {
        if (source instanceof Player player) {
            return DamageAttacker.player(player);
        }

        if (source instanceof Entity entity) {
            return resolveDamageAttacker(entity, visited);
        }

        return DamageAttacker.entity();
    }

    /**
     * The three factories are the only ways to build this record in this class, so player is
     * non-null exactly when flag is PLAYER_DAMAGE.
     */
    private record DamageAttacker(Player player, ProtectionFlag flag) {

        private static DamageAttacker player(Player player) {
            return new DamageAttacker(player, ProtectionFlag.PLAYER_DAMAGE);
        }

        private static DamageAttacker mob() {
            return new DamageAttacker(null, ProtectionFlag.MOB_DAMAGE);
        }

        private static DamageAttacker entity() {
            return new DamageAttacker(null, ProtectionFlag.ENTITY_DAMAGE);
        }
    }

    private boolean hasHarmfulEffects(ThrownPotion potion) {
        return hasHarmfulEffects(potion.getEffects());
    }

    /**
     * Custom effects are tested first. The base potion type's effects count only when a base type
     * is set.
     */
    private boolean hasHarmfulEffects(AreaEffectCloud cloud) {
        if (hasHarmfulEffects(cloud.getCustomEffects())) {
            return true;
        }

        return cloud.getBasePotionType() != null && hasHarmfulEffects(cloud.getBasePotionType().getPotionEffects());
    }

    private boolean hasHarmfulEffects(Iterable<PotionEffect> effects) {
        // Returns on the first harmful effect found. An empty effect list counts as harmless.
        for (PotionEffect effect : effects) {
            if (isHarmful(effect.getType())) {
                return true;
            }
        }

        return false;
    }

    private boolean isHarmful(PotionEffectType type) {
        // The match uses the key without its namespace. Any type not listed, such as speed or
        // regeneration, counts as harmless.
        return switch (type.getKey().getKey()) {
            case "instant_damage",
                    "poison",
                    "wither",
                    "slowness",
                    "weakness",
                    "blindness",
                    "darkness",
                    "hunger",
                    "mining_fatigue",
                    "nausea",
                    "levitation",
                    "bad_omen",
                    "unluck" -> true;
            default -> false;
        };
    }
}
