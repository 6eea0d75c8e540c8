/*
 * Protects players, mobs, hanging items, vehicles and blocks inside regions by listening to Bukkit
 * entity events and cancelling or trimming them whenever a flag check returns a denial. Most
 * handlers first find who is responsible through resolveDamageAttacker, which follows projectiles,
 * effect clouds, evoker fangs, primed TNT and tamed pets back to a player and picks PLAYER_DAMAGE,
 * MOB_DAMAGE or ENTITY_DAMAGE from the kind of source. Harm from one player to another goes
 * through the PvP check, and hits that succeed are passed to the combat tag manager. Other sources
 * are checked at the victim's location. Explosions get a flag chosen from the exploding entity,
 * and denial messages share a per-player cooldown map that is emptied on quit.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.combat.CombatTagManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.FlagCheckResult;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.EntityOwnerResolver;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.LingeringPotionSplashEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerUnleashEntityEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public final class EntityProtectionListener implements Listener {

    /**
     * Minimum gap between two denial messages to one player. A denial that comes sooner is still
     * cancelled, but no message is sent for it.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 500L;

    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final FlagManager flagManager;
    private final CombatTagManager combatTagManager;
    private final ConfigManager configManager;
    /**
     * Time in epoch milliseconds of the last denial message sent to each player UUID. sendBlocked
     * reads and writes it, and onQuit removes the entry so players who left leave nothing behind.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public EntityProtectionListener(
            MessagesManager messagesManager,
            RegionManager regionManager,
            ProtectionBlockManager protectionBlockManager,
            FlagManager flagManager,
            CombatTagManager combatTagManager
    ) {
        // Passes a null ConfigManager. isHostileOrProtectedMob checks for null, so a listener
        // built this way always uses the fixed list of hostile types for spawn checks.
        this(messagesManager, regionManager, protectionBlockManager, flagManager, combatTagManager, null);
    }

    public EntityProtectionListener(
            MessagesManager messagesManager,
            RegionManager regionManager,
            ProtectionBlockManager protectionBlockManager,
            FlagManager flagManager,
            CombatTagManager combatTagManager,
            ConfigManager configManager
    ) {
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.flagManager = flagManager;
        this.combatTagManager = combatTagManager;
        this.configManager = configManager;
    }

    /**
     * Only creatures that isHostileOrProtectedMob accepts are checked. Every other creature spawns
     * whatever the mob-spawning flag says.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isHostileOrProtectedMob(entity)) {
            return;
        }

        FlagCheckResult result = flagManager.checkMobSpawning(event.getLocation());
        if (result.denied()) {
            event.setCancelled(true);
        }
    }

    /**
     * Handles damage that has no damager in the event, such as fire or explosions. It still tries
     * to find a responsible entity from the damage source.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        // Entity-on-entity damage is handled by onEntityDamageByEntity
        if (event instanceof EntityDamageByEntityEvent) {
            return;
        }

        // Takes the direct entity first and falls back to the causing entity. If both are null,
        // the source stays null and handleDamage applies only the invincibility and explosion
        // checks.
        Entity source = null;
        if (event.getDamageSource() != null) {
            source = event.getDamageSource().getDirectEntity();
            if (source == null) {
                source = event.getDamageSource().getCausingEntity();
            }
        }
        handleDamage(event, source);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        handleDamage(event, event.getDamager());
    }

    /**
     * Shared by both damage handlers, with the checks in a fixed order. Example: a skeleton's
     * arrow hits a player, so the arrow resolves to its shooter, a LivingEntity that is neither a
     * player nor a pet, which gives MOB_DAMAGE and ends in checkMobDamage for that player at their
     * location.
     */
    private void handleDamage(EntityDamageEvent event, Entity source) {
        Entity victim = event.getEntity();

        if (victim instanceof Player playerVictim && isInvincible(playerVictim)) {
            // Clears the burning as well as cancelling this hit, so an invincible player who is on
            // fire stops burning instead of only being spared each tick.
            playerVictim.setFireTicks(0);
            event.setCancelled(true);
            return;
        }

        // Runs before the null-source return because block explosions can reach this point with no
        // source entity at all.
        if (isExplosionDamageBlocked(event, source)) {
            event.setCancelled(true);
            return;
        }

        if (source == null) {
            return;
        }

        DamageAttacker attacker = resolveDamageAttacker(source);
        if (victim instanceof Player playerVictim && attacker.player() != null) {
            // A player harming themselves, for example with their own arrow or TNT, skips the PvP
            // check entirely.
            if (attacker.player().getUniqueId().equals(playerVictim.getUniqueId())) {
                return;
            }
            FlagCheckResult result = flagManager.checkPvp(attacker.player(), source, playerVictim);
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(attacker.player(), result);
            }
            return;
        }

        // A player harming a non-player is checked with PLAYER_DAMAGE at the victim's location,
        // against that player.
        if (attacker.player() != null) {
            FlagCheckResult result = flagManager.check(attacker.player(), victim.getLocation(), attacker.flag());
            if (result.denied()) {
                event.setCancelled(true);
                sendBlocked(attacker.player(), result);
            }
            return;
        }

        // No player is behind the damage. Player victims use the overload that passes the victim
        // to the mob-damage check, while other victims are checked by location only.
        FlagCheckResult result = victim instanceof Player playerVictim
                ? checkDamageFlag(playerVictim, victim.getLocation(), attacker.flag())
                : checkDamageFlag(victim.getLocation(), attacker.flag());
        if (result.denied()) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR with ignoreCancelled runs after every other priority and only for hits that were not
     * cancelled, so only damage that actually lands is tagged. Self-hits are never tagged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSuccessfulPvpDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = resolveDamageAttacker(event.getDamager()).player();
        if (attacker != null && !attacker.getUniqueId().equals(victim.getUniqueId())) {
            combatTagManager.tag(attacker, victim);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // Only projectiles that resolve to a player are recorded. The same projectile is later
        // passed as the source to checkPvp when it hits.
        Player shooter = resolveDamageAttacker(event.getEntity()).player();
        if (shooter != null) {
            flagManager.captureProjectilePvpState(event.getEntity(), shooter);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLingeringPotionSplash(LingeringPotionSplashEvent event) {
        if (event.getAreaEffectCloud() != null) {
            // Hands the potion's recorded PvP state on to the cloud it leaves. The cloud, not the
            // potion, is the source that onAreaEffectCloudApply passes to checkPvp.
            flagManager.inheritPvpState(event.getEntity(), event.getAreaEffectCloud());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        // Potions with only harmless effects, such as healing, are never checked.
        if (!hasHarmfulEffects(event.getPotion())) {
            return;
        }

        DamageAttacker attacker = resolveDamageAttacker(event.getPotion());
        if (attacker.player() == null) {
            // With no player thrower, each player victim is checked with the mob or entity damage
            // flag instead of PvP.
            cancelBlockedPotionDamage(event, attacker.flag());
            return;
        }

        FlagCheckResult blockedResult = null;
        List<Player> taggedVictims = new ArrayList<>();
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) {
                continue;
            }
            if (isInvincible(victim)) {
                // Setting a victim's intensity to zero spares that one player while the splash
                // still hits everyone else.
                event.setIntensity(victim, 0.0);
                continue;
            }
            if (victim.getUniqueId().equals(attacker.player().getUniqueId())) {
                continue;
            }

            FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getPotion(), victim);
            if (result.denied()) {
                event.setIntensity(victim, 0.0);
                // Only the first denial is kept, so a splash over several protected players sends
                // the thrower at most one message.
                if (blockedResult == null) {
                    blockedResult = result;
                }
            } else if (event.getIntensity(victim) > 0.0) {
                taggedVictims.add(victim);
            }
        }

        if (blockedResult != null) {
            sendBlocked(attacker.player(), blockedResult);
        }
        // Tagging happens after the loop, only for victims that were allowed and actually
        // affected.
        for (Player victim : taggedVictims) {
            combatTagManager.tag(attacker.player(), victim);
        }
    }

    /**
     * Works like the splash handler but applies to each application of a lingering cloud, so it
     * runs repeatedly while the cloud lasts.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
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
        List<LivingEntity> removed = new ArrayList<>();
        List<Player> taggedVictims = new ArrayList<>();
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) {
                continue;
            }
            if (isInvincible(victim)) {
                // Victims are collected and removed after the loop, because removing from the list
                // while iterating over it would fail.
                removed.add(affected);
                continue;
            }
            if (victim.getUniqueId().equals(attacker.player().getUniqueId())) {
                continue;
            }

            FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getEntity(), victim);
            if (result.denied()) {
                removed.add(affected);
                if (blockedResult == null) {
                    blockedResult = result;
                }
            } else {
                // A cloud has no intensity, so every allowed player victim is tagged.
                taggedVictims.add(victim);
            }
        }

        event.getAffectedEntities().removeAll(removed);
        if (blockedResult != null) {
            sendBlocked(attacker.player(), blockedResult);
        }
        for (Player victim : taggedVictims) {
            combatTagManager.tag(attacker.player(), victim);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCombust(EntityCombustEvent event) {
        // Covers fire started by anything, including blocks such as lava, for invincible players.
        if (event.getEntity() instanceof Player player && isInvincible(player)) {
            player.setFireTicks(0);
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityCombustByEntity(EntityCombustByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // Unlike onPlayerCombust, this path cancels the ignition without clearing fire ticks the
        // player already has.
        if (isInvincible(victim)) {
            event.setCancelled(true);
            return;
        }
        DamageAttacker attacker = resolveDamageAttacker(event.getCombuster());
        if (attacker.player() == null) {
            // A non-player combuster is checked against the victim with the mob or entity damage
            // flag.
            FlagCheckResult result = checkDamageFlag(victim, victim.getLocation(), attacker.flag());
            if (result.denied()) {
                event.setCancelled(true);
            }
            return;
        }
        if (attacker.player().getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        FlagCheckResult result = flagManager.checkPvp(attacker.player(), event.getCombuster(), victim);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(attacker.player(), result);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        ProtectionFlag flag = ProtectionFlag.INTERACT;
        // Villager clicks count as trading unless a name tag or spawn egg is used
        if (event.getRightClicked() instanceof AbstractVillager) {
            ItemStack item = event.getHand() == null ? null : event.getPlayer().getInventory().getItem(event.getHand());
            Material material = item == null ? Material.AIR : item.getType();
            if (material != Material.NAME_TAG && !material.name().endsWith("_SPAWN_EGG")) {
                flag = ProtectionFlag.TRADE;
            }
        }

        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getRightClicked().getLocation(), flag);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        // PlayerInteractAtEntityEvent is a subtype of PlayerInteractEntityEvent, so the same
        // checks apply, including the villager trade rule.
        onInteractEntity(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShearEntity(PlayerShearEntityEvent event) {
        cancelEntityInteraction(event.getPlayer(), event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLeashEntity(PlayerLeashEntityEvent event) {
        cancelEntityInteraction(event.getPlayer(), event.getEntity(), event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUnleashEntity(PlayerUnleashEntityEvent event) {
        cancelEntityInteraction(event.getPlayer(), event.getEntity(), event);
    }

    /**
     * Shared INTERACT check for shearing, leashing and unleashing, checked at the entity's
     * location rather than the player's.
     */
    private void cancelEntityInteraction(Player player, Entity entity, Cancellable event) {
        FlagCheckResult result = flagManager.check(player, entity.getLocation(), ProtectionFlag.INTERACT);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(player, result);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        // Placing item frames or paintings counts as block placement.
        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getEntity().getLocation(), ProtectionFlag.BLOCK_PLACE);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        FlagCheckResult result = flagManager.check(event.getPlayer(), event.getRightClicked().getLocation(), ProtectionFlag.INTERACT);
        if (result.denied()) {
            event.setCancelled(true);
            sendBlocked(event.getPlayer(), result);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // An explosion break is checked first with the remover's explosion flag. If that passes,
        // the remover is still checked as a damage source below.
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION
                && flagManager.checkExplosion(event.getEntity().getLocation(), explosionFlag(event.getRemover())).denied()) {
            event.setCancelled(true);
            return;
        }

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

        // A non-player remover has no victim to pass, so the location-only damage check is used.
        if (checkDamageFlag(hanging.getLocation(), remover.flag()).denied()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingExplosion(HangingBreakEvent event) {
        // No remover is available from this event, so explosion breaks are checked with the
        // generic EXPLOSIONS flag.
        if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION
                && flagManager.checkExplosion(event.getEntity().getLocation(), ProtectionFlag.EXPLOSIONS).denied()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        if (isVehicleDamageBlocked(event.getAttacker(), event.getVehicle())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        if (isVehicleDamageBlocked(event.getAttacker(), event.getVehicle())) {
            event.setCancelled(true);
        }
    }

    /**
     * Shared by vehicle damage and destruction. Explosive sources must pass their explosion flag
     * and then the normal damage check. A null attacker resolves to ENTITY_DAMAGE.
     */
    private boolean isVehicleDamageBlocked(Entity source, Entity vehicle) {
        if (isExplosiveSource(source)
                && flagManager.checkExplosion(vehicle.getLocation(), explosionFlag(source)).denied()) {
            return true;
        }

        DamageAttacker attacker = resolveDamageAttacker(source);
        FlagCheckResult result = attacker.player() == null
                ? checkDamageFlag(vehicle.getLocation(), attacker.flag())
                : flagManager.check(attacker.player(), vehicle.getLocation(), attacker.flag());
        return result.denied();
    }

    /**
     * A projectile counts as explosive only when explosionFlag gives it a specific flag, that is a
     * wither skull or a projectile shot by a ghast. A plain arrow yields EXPLOSIONS and so is not
     * explosive.
     */
    private boolean isExplosiveSource(Entity source) {
        return source instanceof Creeper
                || source instanceof TNTPrimed
                || source instanceof EnderCrystal
                || source instanceof Firework
                || (source instanceof Projectile && explosionFlag(source) != ProtectionFlag.EXPLOSIONS);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        ProtectionFlag explosionFlag = explosionFlag(event.getEntity());
        // A denial at the explosion's centre cancels the whole blast.
        if (flagManager.checkExplosion(event.getLocation(), explosionFlag).denied()) {
            event.setCancelled(true);
            return;
        }
        // Otherwise the blast goes ahead, but blocks the flag manager reports as protected are
        // removed from the list, so they survive.
        event.blockList().removeIf(block -> flagManager.isExplosionProtected(block, explosionFlag));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (flagManager.checkExplosion(event.getBlock().getLocation(), ProtectionFlag.EXPLOSIONS).denied()) {
            event.setCancelled(true);
            return;
        }
        // Block explosions have no exploding entity, so the generic flag is used for both the
        // centre and each block.
        event.blockList().removeIf(block -> flagManager.isExplosionProtected(block, ProtectionFlag.EXPLOSIONS));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // Block changes by any entity other than a wither or an enderman, and not on farmland,
        // have no flag and always pass.
        ProtectionFlag flag = entityChangeFlag(event);
        if (flag == null) {
            return;
        }

        Player player = EntityOwnerResolver.resolvePlayer(event.getEntity());
        if (player != null) {
            // When EntityOwnerResolver yields a player, the check is made against that player and
            // a message is sent. Otherwise the block is checked with no player.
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

    // Sends the denial message, rate-limited per player
    private void sendBlocked(Player player, FlagCheckResult result) {
        // A blank message key means the denial is silent, and it does not start the cooldown.
        if (player == null || result.messageKey().isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastMessage = messageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Example: a message sent at 1000 ms means a denial at 1300 ms (gap 300, under 500) is
        // dropped, and one at 1600 ms is sent. Dropped denials do not move the timestamp forward.
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        messageCooldowns.put(player.getUniqueId(), now);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes the quitting player's cooldown entry so the map only keeps entries for players
        // who are online.
        messageCooldowns.remove(event.getPlayer().getUniqueId());
    }

    private boolean isInvincible(Player player) {
        return flagManager.isInvincible(player);
    }

    private boolean isExplosionDamageBlocked(EntityDamageEvent event, Entity source) {
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
            // Looks the source up again from the damage source when the caller passed none, so the
            // flag can still tell a creeper from a wither.
            if (source == null && event.getDamageSource() != null) {
                source = event.getDamageSource().getDirectEntity();
                if (source == null) {
                    source = event.getDamageSource().getCausingEntity();
                }
            }
            return flagManager.checkExplosion(event.getEntity().getLocation(), explosionFlag(source)).denied();
        }

        // Non-explosion hits from wither skulls or ghast fireballs still respect their specific flag
        ProtectionFlag specificFlag = explosionFlag(source);
        return source instanceof Projectile && specificFlag != ProtectionFlag.EXPLOSIONS
                && flagManager.check(event.getEntity().getLocation(), specificFlag).denied();
    }

    /**
     * Checks run in order: creeper, then wither or wither skull, then projectiles shot by a ghast.
     * Everything else, including null, falls back to the generic EXPLOSIONS flag.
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
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Ghast) {
            return ProtectionFlag.GHAST_FIREBALL;
        }
        return ProtectionFlag.EXPLOSIONS;
    }

    /**
     * Entity type is tested before block type, so a wither or an enderman changing farmland gets
     * its own flag rather than TRAMPLE_BLOCKS.
     */
    private ProtectionFlag entityChangeFlag(EntityChangeBlockEvent event) {
        if (event.getEntity().getType() == EntityType.WITHER) {
            return ProtectionFlag.WITHER_DAMAGE;
        }
        if (event.getEntity().getType() == EntityType.ENDERMAN) {
            return ProtectionFlag.ENDERMAN_GRIEF;
        }
        if (event.getBlock().getType() == Material.FARMLAND) {
            return ProtectionFlag.TRAMPLE_BLOCKS;
        }
        return null;
    }

    /**
     * Used when no player threw the potion. Invincible players are always spared, and other player
     * victims are spared when the damage flag is denied. Non-player victims are never touched.
     */
    private void cancelBlockedPotionDamage(PotionSplashEvent event, ProtectionFlag damageFlag) {
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) {
                continue;
            }
            if (isInvincible(victim)) {
                event.setIntensity(victim, 0.0);
                continue;
            }

            FlagCheckResult result = checkDamageFlag(victim, victim.getLocation(), damageFlag);
            if (result.denied()) {
                event.setIntensity(victim, 0.0);
            }
        }
    }

    /**
     * Cloud version of the same rule, collecting victims first and removing them all after the
     * loop.
     */
    private void removeBlockedCloudDamage(AreaEffectCloudApplyEvent event, ProtectionFlag damageFlag) {
        List<LivingEntity> removed = new ArrayList<>();
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (!(affected instanceof Player victim)) {
                continue;
            }
            if (isInvincible(victim)) {
                removed.add(victim);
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
     * MOB_DAMAGE goes to the flag manager's dedicated mob-damage check. Every other flag goes to
     * the plain location check.
     */
    private FlagCheckResult checkDamageFlag(Location location, ProtectionFlag flag) {
        if (flag == ProtectionFlag.MOB_DAMAGE) {
            return flagManager.checkMobDamage(location);
        }
        return flagManager.check(location, flag);
    }

    /**
     * The victim is only used for MOB_DAMAGE. For other flags this behaves like the location-only
     * overload.
     */
    private FlagCheckResult checkDamageFlag(Player victim, Location location, ProtectionFlag flag) {
        if (flag == ProtectionFlag.MOB_DAMAGE) {
            return flagManager.checkMobDamage(victim, location);
        }
        return flagManager.check(location, flag);
    }

    private DamageAttacker resolveDamageAttacker(Entity entity) {
        // Each top-level lookup starts with an empty visited set, so cycle detection never carries
        // over between events.
        return resolveDamageAttacker(entity, new HashSet<>());
    }

    // Follows projectiles, clouds, fangs, TNT and pets back to the responsible player; visited guards against cycles
    private DamageAttacker resolveDamageAttacker(Entity entity, Set<UUID> visited) {
        // The order of these tests decides the result. Player comes before Tameable, and
        // ArmorStand before LivingEntity, so an armour stand gives ENTITY_DAMAGE, not MOB_DAMAGE.
        // A pet without a player owner falls through to MOB_DAMAGE, and TNT with no source falls
        // through to ENTITY_DAMAGE. An entity seen a second time also returns ENTITY_DAMAGE.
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
        if (entity instanceof TNTPrimed primedTnt && primedTnt.getSource() != null) {
            return resolveDamageAttacker(primedTnt.getSource(), visited);
        }
        if (entity instanceof ArmorStand) {
            return DamageAttacker.entity();
        }
        if (entity instanceof Tameable tameable && tameable.getOwner() instanceof Player owner) {
            return DamageAttacker.player(owner);
        }
        if (entity instanceof LivingEntity) {
            return DamageAttacker.mob();
        }
        return DamageAttacker.entity();
    }

    /**
     * A shooter that is neither a player nor an entity, such as a block source, gives
     * ENTITY_DAMAGE.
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
     * Pairs the responsible player, which is null unless one was found, with the damage flag used
     * when no PvP check applies.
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
     * A cloud's custom effects are checked first, then the effects of its base potion type, if it
     * has one.
     */
    private boolean hasHarmfulEffects(AreaEffectCloud cloud) {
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

    /**
     * Matches only the key part of the effect's namespaced key, so any effect not listed here
     * counts as harmless.
     */
    private boolean isHarmful(PotionEffectType type) {
        return switch (type.getKey().getKey()) {
            case "instant_damage", "poison", "wither", "slowness", "weakness", "blindness", "darkness", "hunger",
                 "mining_fatigue", "nausea", "levitation", "bad_omen", "unluck" -> true;
            default -> false;
        };
    }

    /**
     * Players are never treated as mobs. When the config enables animal blocking, any Mob counts;
     * otherwise only the listed hostile kinds do.
     */
    private boolean isHostileOrProtectedMob(LivingEntity entity) {
        if (entity instanceof Player) {
            return false;
        }
        if (configManager != null && configManager.mobSpawningBlocksAnimals()) {
            return entity instanceof Mob;
        }
        return entity instanceof Enemy
                || entity instanceof Monster
                || entity instanceof Slime
                || entity instanceof Ghast
                || entity instanceof Phantom
                || entity instanceof Shulker
                || entity instanceof Boss;
    }
}
