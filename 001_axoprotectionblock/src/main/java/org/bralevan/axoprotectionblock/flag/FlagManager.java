/*
 * Decides whether a protection flag lets a player or the environment act at a location, block or
 * pair of blocks, and returns a FlagCheckResult carrying the flag, a reason string, the matched
 * regions and the regions that blocked it. Public checks resolve positions through the
 * RegionManager, pass through evaluate or evaluateEntry, and then evaluateRegions, which asks
 * decideRegionFlag about each region. Per region, a global override comes first, then a ban on
 * entry, member and public-guest role settings, the manager bypass, the region's own or
 * upgrade-locked value, and finally the configured default. PvP, mob damage, explosions, liquids
 * and pistons have their own combined checks. A persistent-data marker carries a no-PvP state from
 * a shooter to its projectiles and to entities derived from them.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class FlagManager {

    /**
     * Message key for refusing combat entry into a safe region; it replaces the PVP flag's own
     * blocked message key in checkCombatEntry.
     */
    private static final String COMBAT_ESCAPE_MESSAGE = "combat-safe-zone-blocked";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final UpgradeManager upgradeManager;
    private final GlobalFlagManager globalFlagManager;
    /**
     * Persistent-data key, in this plugin's namespace, whose presence as a BYTE marks an entity
     * launched from a place where its shooter could not fight.
     */
    private final NamespacedKey noPvpSourceKey;

    public FlagManager(JavaPlugin plugin, ConfigManager configManager, RegionManager regionManager, UpgradeManager upgradeManager) {
        this(plugin, configManager, regionManager, upgradeManager, new GlobalFlagManager(plugin));
    }

    /**
     * A null GlobalFlagManager is replaced with a new one, so later code can call
     * globalFlagManager without null checks.
     */
    public FlagManager(JavaPlugin plugin, ConfigManager configManager, RegionManager regionManager, UpgradeManager upgradeManager, GlobalFlagManager globalFlagManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.upgradeManager = upgradeManager;
        this.globalFlagManager = globalFlagManager != null ? globalFlagManager : new GlobalFlagManager(plugin);
        this.noPvpSourceKey = new NamespacedKey(plugin, "no_pvp_source");
    }

    public GlobalFlagManager globalFlagManager() {
        return globalFlagManager;
    }

    /**
     * Shortcut that keeps only allowed() from the full check, dropping the reason and region
     * lists.
     */
    public boolean can(Player player, Location location, ProtectionFlag flag) {
        return check(player, location, flag).allowed();
    }

    public boolean can(Location location, ProtectionFlag flag) {
        return check(location, flag).allowed();
    }

    public org.bralevan.axoprotectionblock.region.RegionQuery resolve(Location location) {
        return regionManager.resolveAt(location);
    }

    public org.bralevan.axoprotectionblock.region.RegionQuery resolve(Block block) {
        return regionManager.resolveAt(block);
    }

    /**
     * Protector blocks in worlds disabled by config never count, even if a region is registered
     * for them.
     */
    public boolean isProtectorBlock(Block block) {
        return isProtectionWorldActive(block) && regionManager.getRegionByProtector(block).isPresent();
    }

    /**
     * Boolean view of a flag without any player, role or ban logic. The order of the early returns
     * matters: a null flag allows, an active purge allows everything, a global override beats the
     * region, and a null region allows. Otherwise the region's explicit value is used, which may
     * be upgrade-locked, and failing that the configured default. For example, with no purge, no
     * override and no explicit value, a flag whose config default is false returns false.
     */
    public boolean isFlagEffectivelyAllowed(ProtectionRegion region, ProtectionFlag flag) {
        if (flag == null) {
            return true;
        }
        if (plugin instanceof AxoProtectionBlock axo && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            return true;
        }
        if (globalFlagManager.hasOverride(flag)) {
            // An override reported by hasOverride but with an empty value counts as allowed.
            return globalFlagManager.getOverride(flag).orElse(true);
        }
        if (region == null) {
            return true;
        }
        return effectiveNormalFlagValue(region, flag).orElse(defaultFlagAllowed(flag));
    }

    public FlagCheckResult check(Player player, Location location, ProtectionFlag flag) {
        return check(player, regionManager.resolveAt(location), flag);
    }

    public FlagCheckResult check(Player player, Block block, ProtectionFlag flag) {
        return check(player, regionManager.resolveAt(block), flag);
    }

    public FlagCheckResult check(Player player, RegionQuery query, ProtectionFlag flag) {
        // Player checks log their decision through evaluate's debug switch being true.
        return evaluate(player, query, flag, flag.blockedMessageKey(), "direct-check", true);
    }
    /**
     * Only regions the player is not already inside are judged; see evaluateEntry.
     */
    public FlagCheckResult checkEntry(Player player, RegionQuery from, RegionQuery to) {
        return evaluateEntry(player, from, to, true);
    }


    public FlagCheckResult check(Location location, ProtectionFlag flag) {
        return check(regionManager.resolveAt(location), flag);
    }

    public FlagCheckResult check(Block block, ProtectionFlag flag) {
        return check(regionManager.resolveAt(block), flag);
    }

    public FlagCheckResult check(RegionQuery query, ProtectionFlag flag) {
        // Environment checks pass a null player, so bypass permissions and role settings are never
        // consulted.
        return evaluate(null, query, flag, flag.blockedMessageKey(), "environment-check", true);
    }

    /**
     * Explosions must pass the general EXPLOSIONS flag first and then the specific source flag;
     * see checkCompound.
     */
    public FlagCheckResult checkExplosion(Location location, ProtectionFlag sourceFlag) {
        RegionQuery query = regionManager.resolveAt(location);
        return checkCompound(query, ProtectionFlag.EXPLOSIONS, sourceFlag, "explosion-check");
    }

    public FlagCheckResult checkMobDamage(Location location) {
        return evaluate(null, regionManager.resolveAt(location), ProtectionFlag.MOB_DAMAGE, ProtectionFlag.MOB_DAMAGE.blockedMessageKey(), "mob-damage-check", true);
    }

    public FlagCheckResult checkMobDamage(Player victim, Location location) {
        return checkMobDamage(victim, location, null);
    }

    /**
     * Mob damage to a player is judged per region by the victim's role, not by the attacker. An
     * explosion flag, when given, must also pass in each region where mob damage is allowed. The
     * result denies if any region blocks. For example, if region A denies mob damage and region B
     * allows mob damage but denies EXPLOSIONS, both end up blocking, and the reported flag and
     * reason come from B, the last blocking region.
     */
    public FlagCheckResult checkMobDamage(Player victim, Location location, ProtectionFlag specificExplosionFlag) {
        if (victim == null) {
            return checkMobDamage(location);
        }
        RegionQuery query = regionManager.resolveAt(location);
        List<ProtectionRegion> matchedRegions = query.regions();
        if (matchedRegions.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.MOB_DAMAGE, "mob-damage-check:no-region", matchedRegions);
            debug(victim, query, result);
            return result;
        }

        // The denying flag and reason are overwritten by every blocking region, so the last one in
        // query order wins.
        UUID victimId = victim.getUniqueId();
        List<ProtectionRegion> blocking = new ArrayList<>();
        String allowedReason = "allowed";
        String blockedReason = "mob-damage";
        ProtectionFlag denyingFlag = ProtectionFlag.MOB_DAMAGE;

        for (ProtectionRegion region : matchedRegions) {
            boolean mobDamageAllowed = isVictimMobDamageAllowed(victimId, region);
            if (!mobDamageAllowed) {
                blocking.add(region);
                blockedReason = "mob-damage";
                denyingFlag = ProtectionFlag.MOB_DAMAGE;
                continue;
            }

            // Explosion damage must also pass the specific and general explosion flags.
            if (specificExplosionFlag != null) {
                if (!isFlagEffectivelyAllowed(region, specificExplosionFlag)) {
                    blocking.add(region);
                    blockedReason = specificExplosionFlag.name().toLowerCase(Locale.ROOT);
                    denyingFlag = specificExplosionFlag;
                    continue;
                }
                if (!isFlagEffectivelyAllowed(region, ProtectionFlag.EXPLOSIONS)) {
                    blocking.add(region);
                    blockedReason = "explosions";
                    denyingFlag = ProtectionFlag.EXPLOSIONS;
                    continue;
                }
            }
            // Only the last allowed region's role shapes the allow reason; it is computed even
            // when another region blocks, but then it is unused.
            allowedReason = region.isManager(victimId) ? "manager-flag" : region.isMember(victimId) ? "member-flag" : "public-flag";
        }

        FlagCheckResult result = blocking.isEmpty()
                ? FlagCheckResult.allow(ProtectionFlag.MOB_DAMAGE, "mob-damage-check:" + allowedReason, matchedRegions)
                : FlagCheckResult.deny(denyingFlag, denyingFlag.blockedMessageKey(), "mob-damage-check:" + blockedReason + "-disabled", matchedRegions, blocking);
        debug(victim, query, result);
        return result;
    }

    /**
     * A manager gets the region's effective value, and a member gets their own member setting,
     * falling back to the effective value. An active purge or global override also uses the
     * effective value so that those forced states reach guests. Otherwise a guest gets the
     * region's public-guest setting.
     */
    private boolean isVictimMobDamageAllowed(UUID victimId, ProtectionRegion region) {
        if (region.isManager(victimId)) {
            return isFlagEffectivelyAllowed(region, ProtectionFlag.MOB_DAMAGE);
        }
        if (region.isMember(victimId)) {
            return region.memberFlagValue(victimId, ProtectionFlag.MOB_DAMAGE)
                    .orElseGet(() -> isFlagEffectivelyAllowed(region, ProtectionFlag.MOB_DAMAGE));
        }
        if ((plugin instanceof AxoProtectionBlock axo && axo.purgeManager() != null && axo.purgeManager().isPurgeActive())
                || globalFlagManager.hasOverride(ProtectionFlag.MOB_DAMAGE)) {
            return isFlagEffectivelyAllowed(region, ProtectionFlag.MOB_DAMAGE);
        }
        return region.isPublicGuestFlagAllowed(ProtectionFlag.MOB_DAMAGE);
    }


    private boolean publicGuestMobDamageAllowed(ProtectionRegion region) {
        return region.isPublicGuestFlagAllowed(ProtectionFlag.MOB_DAMAGE);
    }

    /**
     * Liquid flow must pass at the source block first and then at the destination, so water cannot
     * leave a region that forbids flow or enter one that does. evaluate is told not to log, and
     * the result that is returned is logged here once.
     */
    public FlagCheckResult checkLiquidFlow(Block source, Block destination) {
        FlagCheckResult sourceResult = evaluate(null, regionManager.resolveAt(source), ProtectionFlag.LIQUID_FLOW, ProtectionFlag.LIQUID_FLOW.blockedMessageKey(), "liquid-source-check", false);
        if (sourceResult.denied()) {
            debug(null, regionManager.resolveAt(source), sourceResult);
            return sourceResult;
        }
        FlagCheckResult destinationResult = evaluate(null, regionManager.resolveAt(destination), ProtectionFlag.LIQUID_FLOW, ProtectionFlag.LIQUID_FLOW.blockedMessageKey(), "liquid-destination-check", false);
        debug(null, regionManager.resolveAt(destination), destinationResult);
        return destinationResult;
    }

    /**
     * A protector block at either end of a piston move is always refused, before any flag is read,
     * so pistons cannot move the block that defines a region. That denial has empty region lists,
     * and its debug line uses an empty query at the source coordinates.
     */
    public FlagCheckResult checkPistonMove(Block source, Block destination) {
        if ((isProtectionWorldActive(source) && regionManager.getRegionByProtector(source).isPresent())
            || (isProtectionWorldActive(destination) && regionManager.getRegionByProtector(destination).isPresent())) {
            FlagCheckResult result = FlagCheckResult.deny(ProtectionFlag.PISTONS, ProtectionFlag.PISTONS.blockedMessageKey(), "protector-block", List.of(), List.of());
            debug(null, RegionQuery.empty(source.getWorld().getName(), source.getX(), source.getY(), source.getZ()), result);
            return result;
        }

        // Same source-then-destination order as liquid flow; the first denial returns at once.
        FlagCheckResult sourceResult = evaluate(null, regionManager.resolveAt(source), ProtectionFlag.PISTONS, ProtectionFlag.PISTONS.blockedMessageKey(), "piston-source-check", false);
        if (sourceResult.denied()) {
            debug(null, regionManager.resolveAt(source), sourceResult);
            return sourceResult;
        }
        FlagCheckResult destinationResult = evaluate(null, regionManager.resolveAt(destination), ProtectionFlag.PISTONS, ProtectionFlag.PISTONS.blockedMessageKey(), "piston-destination-check", false);
        debug(null, regionManager.resolveAt(destination), destinationResult);
        return destinationResult;
    }

    /**
     * A protector block in an active world is always protected; other blocks follow the compound
     * explosion check at their location.
     */
    public boolean isExplosionProtected(Block block, ProtectionFlag sourceFlag) {
        if (isProtectionWorldActive(block) && regionManager.getRegionByProtector(block).isPresent()) {
            return true;
        }
        return checkExplosion(block.getLocation(), sourceFlag).denied();
    }

    /**
     * Only regions in the destination that the player was not already in can block, and each
     * blocks only if PVP is not effectively allowed there. Regions the player is leaving or
     * staying in never block. With no player, a bypass or an empty destination the move is
     * allowed.
     */
    public FlagCheckResult checkCombatEntry(Player player, RegionQuery from, RegionQuery to) {
        if (player == null) {
            return FlagCheckResult.allow(ProtectionFlag.PVP, "no-player", List.of());
        }
        if (PermissionUtil.hasBypass(player)) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.PVP, "permission-bypass", to.regions());
            debug(player, to, result);
            return result;
        }
        if (to.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.PVP, "destination-without-regions", List.of());
            debug(player, to, result);
            return result;
        }

        List<ProtectionRegion> blocking = new ArrayList<>();
        for (ProtectionRegion region : to.regions()) {
            if (from != null && from.contains(region.getId())) {
                continue;
            }
            if (isFlagEffectivelyAllowed(region, ProtectionFlag.PVP)) {
                continue;
            }
            blocking.add(region);
        }
        FlagCheckResult result = blocking.isEmpty()
            ? FlagCheckResult.allow(ProtectionFlag.PVP, "combat-safe-entry-allowed", to.regions())
            : FlagCheckResult.deny(ProtectionFlag.PVP, COMBAT_ESCAPE_MESSAGE, "combat-safe-entry-blocked", to.regions(), blocking);
        debug(player, to, result);
        return result;
    }

    /**
     * PvP is checked in a fixed order: missing or self hits are allowed, then attacker bypass,
     * then a source entity marked at launch, then any global PVP override. After those come the
     * victim's region, the source entity's region and the attacker's region, each able to deny on
     * its own. The first denial returns, so a hit counts only if all three places allow it.
     */
    public FlagCheckResult checkPvp(Player attacker, Entity source, Player victim) {
        if (attacker == null || victim == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return FlagCheckResult.allow(ProtectionFlag.PVP, "self-or-missing-player", List.of());
        }
        if (PermissionUtil.hasBypass(attacker)) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.PVP, "permission-bypass", List.of());
            debug(attacker, regionManager.resolveAt(victim.getLocation()), result);
            return result;
        }
        // A marked projectile is refused regardless of where it lands or the current flags; the
        // victim's regions are reported as both matched and blocking.
        if (isMarkedNoPvpSource(source)) {
            FlagCheckResult result = FlagCheckResult.deny(ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "projectile-launched-from-no-pvp", regionManager.resolveAt(victim.getLocation()).regions(), regionManager.resolveAt(victim.getLocation()).regions());
            debug(attacker, regionManager.resolveAt(victim.getLocation()), result);
            return result;
        }
        if (globalFlagManager.hasOverride(ProtectionFlag.PVP)) {
            // An override with no value is treated as denying PvP here, unlike
            // isFlagEffectivelyAllowed, which treats it as allowed.
            boolean pvpOverride = globalFlagManager.getOverride(ProtectionFlag.PVP).orElse(false);
            if (pvpOverride) {
                FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.PVP, "global-pvp-override", List.of());
                debug(attacker, regionManager.resolveAt(victim.getLocation()), result);
                return result;
            }
            FlagCheckResult result = FlagCheckResult.deny(ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "global-pvp-override-disabled", regionManager.resolveAt(victim.getLocation()).regions(), regionManager.resolveAt(victim.getLocation()).regions());
            debug(attacker, regionManager.resolveAt(victim.getLocation()), result);
            return result;
        }

        FlagCheckResult victimResult = evaluate(attacker, regionManager.resolveAt(victim.getLocation()), ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "victim-region", false);
        if (victimResult.denied()) {
            debug(attacker, regionManager.resolveAt(victim.getLocation()), victimResult);
            return victimResult;
        }

        if (source != null) {
            FlagCheckResult sourceResult = evaluate(attacker, regionManager.resolveAt(source.getLocation()), ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "source-region", false);
            if (sourceResult.denied()) {
                debug(attacker, regionManager.resolveAt(source.getLocation()), sourceResult);
                return sourceResult;
            }
        }

        FlagCheckResult attackerResult = evaluate(attacker, regionManager.resolveAt(attacker.getLocation()), ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "attacker-region", false);
        debug(attacker, regionManager.resolveAt(attacker.getLocation()), attackerResult);
        return attackerResult;
    }

    /**
     * Records at launch whether the shooter could fight where they stood; a denial writes the
     * marker onto the projectile, and checkPvp later reads it. Bypass holders are never marked.
     */
    public void captureProjectilePvpState(Projectile projectile, Player shooter) {
        if (projectile == null || shooter == null || PermissionUtil.hasBypass(shooter)) {
            return;
        }
        FlagCheckResult result = evaluate(shooter, regionManager.resolveAt(shooter.getLocation()), ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "projectile-launch", false);
        if (result.denied()) {
            markNoPvpSource(projectile);
        }
        debug(shooter, regionManager.resolveAt(shooter.getLocation()), result);
    }

    /**
     * Copies the no-PvP marker to an entity produced by a marked one; unmarked sources do nothing,
     * so the marker is never removed by this call.
     */
    public void inheritPvpState(Entity source, Entity derived) {
        if (source == null || derived == null || !isMarkedNoPvpSource(source)) {
            return;
        }
        markNoPvpSource(derived);
    }

    public boolean isMarkedNoPvpSource(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(noPvpSourceKey, PersistentDataType.BYTE);
    }

    private void markNoPvpSource(Entity entity) {
        entity.getPersistentDataContainer().set(noPvpSourceKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * A null block counts as not active.
     */
    private boolean isProtectionWorldActive(Block block) {
        return block != null && !configManager.isWorldDisabled(block.getWorld().getName());
    }

    /**
     * The base flag is checked first and a denial returns at once. Otherwise the specific flag's
     * result is returned, whether it allows or denies. A null specific flag, or one equal to the
     * base, returns the base result. Each path logs exactly one result.
     */
    private FlagCheckResult checkCompound(RegionQuery query, ProtectionFlag baseFlag, ProtectionFlag specificFlag, String reasonPrefix) {
        FlagCheckResult baseResult = evaluate(null, query, baseFlag, baseFlag.blockedMessageKey(), reasonPrefix + "-base", false);
        if (baseResult.denied()) {
            debug(null, query, baseResult);
            return baseResult;
        }
        if (specificFlag != null && specificFlag != baseFlag) {
            FlagCheckResult specificResult = evaluate(null, query, specificFlag, specificFlag.blockedMessageKey(), reasonPrefix + "-specific", false);
            debug(null, query, specificResult);
            return specificResult;
        }
        debug(null, query, baseResult);
        return baseResult;
    }

    /**
     * Shared path for single-query checks. No query or no matched regions allows with the suffix
     * ":no-region", a bypass holder is allowed next, and otherwise every matched region is judged.
     * The debug switch lets callers that log their own final result avoid a second log line.
     */
    private FlagCheckResult evaluate(Player player, RegionQuery query, ProtectionFlag flag, String messageKey, String reasonPrefix, boolean debug) {
        List<ProtectionRegion> matchedRegions = query == null ? List.of() : query.regions();
        if (query == null || matchedRegions.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.allow(flag, reasonPrefix + ":no-region", matchedRegions);
            if (debug) {
                debug(player, query, result);
            }
            return result;
        }
        if (player != null && PermissionUtil.hasBypass(player)) {
            FlagCheckResult result = FlagCheckResult.allow(flag, reasonPrefix + ":permission-bypass", matchedRegions);
            if (debug) {
                debug(player, query, result);
            }
            return result;
        }
        FlagCheckResult result = evaluateRegions(player, query, flag, messageKey, reasonPrefix, matchedRegions, matchedRegions);
        if (debug) {
            debug(player, query, result);
        }
        return result;
    }

    /**
     * Regions in the destination that are also in the origin are dropped, so moving within a
     * region never rechecks ENTRY. The full destination list is still reported as matched, while
     * only newly entered regions can block.
     */
    private FlagCheckResult evaluateEntry(Player player, RegionQuery from, RegionQuery to, boolean debug) {
        List<ProtectionRegion> matchedRegions = to == null ? List.of() : to.regions();
        if (to == null || matchedRegions.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:no-region", matchedRegions);
            if (debug) {
                debug(player, to, result);
            }
            return result;
        }
        if (player != null && PermissionUtil.hasBypass(player)) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:permission-bypass", matchedRegions);
            if (debug) {
                debug(player, to, result);
            }
            return result;
        }

        List<ProtectionRegion> enteredRegions = new ArrayList<>();
        for (ProtectionRegion region : matchedRegions) {
            if (from != null && from.contains(region.getId())) {
                continue;
            }
            enteredRegions.add(region);
        }

        if (enteredRegions.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:no-new-region", matchedRegions);
            if (debug) {
                debug(player, to, result);
            }
            return result;
        }

        FlagCheckResult result = evaluateRegions(player, to, ProtectionFlag.ENTRY, ProtectionFlag.ENTRY.blockedMessageKey(), "entry-check", matchedRegions, enteredRegions);
        if (debug) {
            debug(player, to, result);
        }
        return result;
    }

    /**
     * Bans are collected apart from ordinary denials and win over them, with their own message
     * key. For allowed regions the reason keeps the last decision that is not plain "allowed". For
     * example, if region A allows as "region-manager" and region B as "normal-flag", a direct
     * check reports "direct-check:normal-flag". Any ordinary denial reports ":flag-disabled" with
     * the caller's message key.
     */
    private FlagCheckResult evaluateRegions(Player player,
                                            RegionQuery query,
                                            ProtectionFlag flag,
                                            String messageKey,
                                            String reasonPrefix,
                                            List<ProtectionRegion> matchedRegions,
                                            List<ProtectionRegion> regionsToEvaluate) {
        List<ProtectionRegion> blocking = new ArrayList<>();
        List<ProtectionRegion> bannedBlocking = new ArrayList<>();
        String decisionReason = "allowed";

        for (ProtectionRegion region : regionsToEvaluate) {
            RegionFlagDecision decision = decideRegionFlag(player, region, flag);
            if (decision.banned()) {
                bannedBlocking.add(region);
                continue;
            }
            if (decision.allowed()) {
                if (!"allowed".equals(decision.reason())) {
                    decisionReason = decision.reason();
                }
                continue;
            }
            blocking.add(region);
            decisionReason = decision.reason();
        }

        if (!bannedBlocking.isEmpty()) {
            return FlagCheckResult.deny(flag, "region-banned-entry", reasonPrefix + ":banned", matchedRegions, bannedBlocking);
        }

        return blocking.isEmpty()
            ? FlagCheckResult.allow(flag, reasonPrefix + ":" + decisionReason, matchedRegions)
            : FlagCheckResult.deny(flag, messageKey, reasonPrefix + ":flag-disabled", matchedRegions, blocking);
    }

    /**
     * Null region or flag allows. A global override decides first, even for bans and managers. For
     * players, an ENTRY ban comes next, then role-based secondary permissions, then the manager
     * bypass. After that comes the region's explicit (possibly upgrade-locked) value, and last the
     * configured default. A denying explicit value or default stops there; an allowing one may
     * still be narrowed by roles in decideAllowedRegionFlag.
     */
    private RegionFlagDecision decideRegionFlag(Player player, ProtectionRegion region, ProtectionFlag flag) {
        if (region == null || flag == null) {
            return RegionFlagDecision.allow("invalid-input");
        }

        if (globalFlagManager.hasOverride(flag)) {
            // An override present without a value counts as allowed, matching
            // isFlagEffectivelyAllowed.
            boolean forcedValue = globalFlagManager.getOverride(flag).orElse(true);
            return forcedValue
                ? RegionFlagDecision.allow("global-flag-override")
                : RegionFlagDecision.of(false, "global-flag-override");
        }

        if (player != null) {
            UUID playerId = player.getUniqueId();
            if (flag == ProtectionFlag.ENTRY && region.isBanned(playerId)) {
                return RegionFlagDecision.bannedDecision();
            }

            Optional<RegionFlagDecision> publicOrMemberDecision = secondaryPermissionDecision(playerId, region, flag);
            if (publicOrMemberDecision.isPresent()) {
                return publicOrMemberDecision.get();
            }

            // Managers bypass every flag except PVP, which follows the region flags.
            if (flag != ProtectionFlag.PVP && region.isManager(playerId)) {
                return RegionFlagDecision.allow("region-manager");
            }
        }

        Optional<Boolean> normalValue = effectiveNormalFlagValue(region, flag);
        if (normalValue.isPresent()) {
            if (!normalValue.get()) {
                return RegionFlagDecision.of(false, "normal-flag");
            }
            return decideAllowedRegionFlag(player, region, flag, "normal-flag");
        }

        boolean defaultAllowed = defaultFlagAllowed(flag);
        if (!defaultAllowed) {
            return RegionFlagDecision.of(false, "plugin-default");
        }
        return decideAllowedRegionFlag(player, region, flag, "plugin-default");
    }

    /**
     * Resolves secondary permission flags from the public-guest and member settings.
     * Returns empty when the normal region flag/default should decide instead.
     */
    private Optional<RegionFlagDecision> secondaryPermissionDecision(UUID playerId, ProtectionRegion region, ProtectionFlag flag) {
        // Applies only to flags marked as secondary permissions. A public-guest allowance lets
        // everyone through, members get their own value (true when unset), and managers return
        // empty so the manager rule applies. Non-members get empty for flags outside the
        // public-guest set, and a denial for public-guest flags the region has not opened.
        if (playerId == null || region == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return Optional.empty();
        }
        if (region.isPublicGuestFlagAllowed(flag)) {
            return Optional.of(RegionFlagDecision.allow("public-role-flag"));
        }
        if (region.isMember(playerId)) {
            return Optional.of(RegionFlagDecision.of(region.memberFlagValue(playerId, flag).orElse(true), "member-role-flag"));
        }
        if (region.isManager(playerId)) {
            // Managers fall through to the manager check in decideRegionFlag.
            return Optional.empty();
        }
        if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return Optional.empty();
        }
        // Guests are denied public-guest flags the region has not allowed for them.
        return Optional.of(RegionFlagDecision.of(false, "public-role-flag"));
    }

    /**
     * Runs only after the region value or default allowed the flag. A present role value can still
     * turn that into a denial. Trusted players are allowed only for flags that permit trusted
     * bypass, and anyone else keeps the allowance with the caller's reason.
     */
    private RegionFlagDecision decideAllowedRegionFlag(Player player, ProtectionRegion region, ProtectionFlag flag, String globalReason) {
        if (player != null) {
            Optional<Boolean> roleValue = roleFlagValue(player, region, flag);
            if (roleValue.isPresent()) {
                return RegionFlagDecision.of(roleValue.get(), "role-flag");
            }
            if (flag.allowsTrustedBypass() && region.isTrusted(player.getUniqueId())) {
                return RegionFlagDecision.allow("trusted-role");
            }
        }
        return RegionFlagDecision.allow(globalReason);
    }

    /**
     * Returns empty for flags outside the secondary set. Members get their setting, true when
     * unset. Other players get a value only for public-guest flags, namely the region's
     * public-guest setting.
     */
    private Optional<Boolean> roleFlagValue(Player player, ProtectionRegion region, ProtectionFlag flag) {
        if (player == null || region == null || flag == null) {
            return Optional.empty();
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return Optional.empty();
        }
        UUID playerId = player.getUniqueId();
        if (region.isMember(playerId)) {
            return Optional.of(region.memberFlagValue(playerId, flag).orElse(true));
        }
        // Public/global players receive only the public-safe subset of secondary permissions.
        if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return Optional.empty();
        }
        return Optional.of(region.isPublicGuestFlagAllowed(flag));
    }

    /**
     * An upgrade lock is consulted only when the region has an explicit value, and it then
     * replaces that value with the upgrade's effective value. An unset region value stays empty,
     * so the caller falls back to the default.
     */
    private Optional<Boolean> effectiveNormalFlagValue(ProtectionRegion region, ProtectionFlag flag) {
        Optional<Boolean> normalValue = region.flagValue(flag);
        if (normalValue.isEmpty()) {
            return Optional.empty();
        }
        if (upgradeManager != null && upgradeManager.isFlagLocked(region, flag)) {
            return Optional.of(upgradeManager.effectiveFlagAllowed(region, flag));
        }
        return normalValue;
    }

    private boolean defaultFlagAllowed(ProtectionFlag flag) {
        // A configured default for the flag wins; otherwise the flag's built-in default is used.
        return configManager.defaultFlags().getOrDefault(flag, flag.defaultAllowed());
    }

    /**
     * Decision for one region; banned is kept apart from allowed so evaluateRegions can rank bans
     * above ordinary denials.
     */
    private record RegionFlagDecision(boolean allowed, boolean banned, String reason) {
        private static RegionFlagDecision allow(String reason) {
            return new RegionFlagDecision(true, false, reason);
        }

        private static RegionFlagDecision bannedDecision() {
            return new RegionFlagDecision(false, true, "banned");
        }

        private static RegionFlagDecision of(boolean allowed, String reason) {
            return new RegionFlagDecision(allowed, false, reason);
        }
    }

    /**
     * Logs only when flag debugging is enabled in config. A null query logs an empty world and
     * coordinates 0, 0, 0.
     */
    private void debug(Player player, RegionQuery query, FlagCheckResult result) {
        if (!configManager.flagDebugEnabled()) {
            return;
        }
        String actor = player == null ? "environment" : player.getName();
        String world = query == null ? "" : query.worldName();
        int blockX = query == null ? 0 : query.blockX();
        int blockY = query == null ? 0 : query.blockY();
        int blockZ = query == null ? 0 : query.blockZ();
        String matchedRegions = describeRegions(result.matchedRegions());
        String blockingRegions = describeRegions(result.blockingRegions());
        plugin.getLogger().info("[FlagDebug]"
            + " actor=" + actor
            + " world=" + world
            + " x=" + blockX
            + " y=" + blockY
            + " z=" + blockZ
            + " flag=" + result.flag()
            + " result=" + (result.allowed() ? "ALLOW" : "DENY")
            + " reason=" + result.reason()
            + " matched=" + matchedRegions
            + " blocked=" + blockingRegions);
    }

    /**
     * Null or empty lists print as "[]"; otherwise each region appears as name#shortId,
     * comma-separated inside brackets.
     */
    private String describeRegions(List<ProtectionRegion> regions) {
        if (regions == null || regions.isEmpty()) {
            return "[]";
        }
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (ProtectionRegion region : regions) {
            joiner.add(region.getName() + "#" + region.getShortId());
        }
        return joiner.toString();
    }
}
