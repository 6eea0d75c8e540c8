/*
 * Decides whether a protection flag allows an action at a place by combining native protection
 * regions, their subzones and an optional WorldGuard answer. The public checks turn a location or
 * block into a RegionQuery through RegionManager and pass it to evaluate, or to evaluateEntry for
 * region entry. Those handle empty queries, bypass permission and an active purge before
 * evaluateRegions asks decideRegionFlag and then decideSubzoneFlag about each region, and
 * applyHybrid merges that native answer with WorldGuard according to the configured mode. Base
 * flag state comes from effectiveBaseFlag. PvP from projectiles is tracked by a byte tag in the
 * entity's persistent data, set at launch and copied to derived entities.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bralevan.axoprotectionblock.subzone.Subzone;
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bralevan.axoprotectionblock.worldguard.DisabledWorldGuardService;
import org.bralevan.axoprotectionblock.worldguard.WorldGuardService;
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
     * Message key for denied combat entry, used by checkCombatEntry in place of the PvP flag's own
     * blocked message key.
     */
    private static final String COMBAT_ESCAPE_MESSAGE = "combat-safe-zone-blocked";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final UpgradeManager upgradeManager;
    private final WorldGuardService worldGuardService;
    /**
     * Key of the tag on projectiles and derived entities; only whether the key is present is ever
     * checked, never the stored byte.
     */
    private final NamespacedKey noPvpSourceKey;

    public FlagManager(JavaPlugin plugin, ConfigManager configManager, RegionManager regionManager, ProtectionBlockManager protectionBlockManager, UpgradeManager upgradeManager) {
        // Passes a null WorldGuard service, which the full constructor replaces with a
        // DisabledWorldGuardService.
        this(plugin, configManager, regionManager, protectionBlockManager, upgradeManager, null);
    }

    public FlagManager(JavaPlugin plugin, ConfigManager configManager, RegionManager regionManager, ProtectionBlockManager protectionBlockManager, UpgradeManager upgradeManager, WorldGuardService worldGuardService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.upgradeManager = upgradeManager;
        // Replacing null here lets applyHybrid call worldGuardService with no null checks.
        this.worldGuardService = worldGuardService == null ? new DisabledWorldGuardService() : worldGuardService;
        this.noPvpSourceKey = new NamespacedKey(plugin, "no_pvp_source");
    }

    public boolean can(Player player, Location location, ProtectionFlag flag) {
        return check(player, location, flag).allowed();
    }

    public boolean can(Location location, ProtectionFlag flag) {
        return check(location, flag).allowed();
    }

    public RegionQuery resolve(Location location) {
        return regionManager.resolveAt(location);
    }

    public RegionQuery resolve(Block block) {
        return regionManager.resolveAt(block);
    }

    public boolean isProtectorBlock(Block block) {
        // A null block or a block in a world disabled in config gives false before any region
        // lookup is made.
        return isProtectionWorldActive(block) && regionManager.getRegionByProtector(block).isPresent();
    }

    public boolean isFlagEffectivelyAllowed(ProtectionRegion region, ProtectionFlag flag) {
        // A null region or flag counts as allowed.
        if (region == null || flag == null) return true;
        // During an active purge the answer skips region state entirely: every flag but INVINCIBLE
        // is allowed and INVINCIBLE is denied.
        if (plugin instanceof AxoProtectionBlock axo && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            return flag != ProtectionFlag.INVINCIBLE;
        }
        // Outside a purge only the base resolution counts, with no player roles, subzones or
        // WorldGuard.
        return effectiveBaseFlag(region, flag).allowed();
    }

    public boolean isInvincible(Player player) {
        if (player == null) return false;
        // Bypass permission never applies to INVINCIBLE inside evaluate, and applyHybrid denies
        // INVINCIBLE when neither native regions nor WorldGuard give an answer, so a player
        // outside any region is not invincible.
        return evaluate(player, regionManager.resolveAt(player.getLocation()), ProtectionFlag.INVINCIBLE, ProtectionFlag.INVINCIBLE.blockedMessageKey(), "invincibility-check", true).allowed();
    }

    public FlagCheckResult check(Player player, Location location, ProtectionFlag flag) {
        return check(player, regionManager.resolveAt(location), flag);
    }

    public FlagCheckResult check(Player player, Block block, ProtectionFlag flag) {
        return check(player, regionManager.resolveAt(block), flag);
    }

    public FlagCheckResult check(Player player, RegionQuery query, ProtectionFlag flag) {
        // The "direct-check" prefix starts the reason string, and evaluate logs the result itself
        // because debug is true.
        return evaluate(player, query, flag, flag.blockedMessageKey(), "direct-check", true);
    }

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
        // A null player means bypass permission, bans and member, guest or manager roles are all
        // skipped.
        return evaluate(null, query, flag, flag.blockedMessageKey(), "environment-check", true);
    }

    public FlagCheckResult checkExplosion(Location location, ProtectionFlag sourceFlag) {
        RegionQuery query = regionManager.resolveAt(location);
        // EXPLOSIONS must allow first; sourceFlag is only consulted after that.
        return checkCompound(query, ProtectionFlag.EXPLOSIONS, sourceFlag, "explosion-check");
    }

    public FlagCheckResult checkMobDamage(Location location) {
        return evaluate(null, regionManager.resolveAt(location), ProtectionFlag.MOB_DAMAGE, ProtectionFlag.MOB_DAMAGE.blockedMessageKey(), "mob-damage-check", true);
    }

    public FlagCheckResult checkMobSpawning(Location location) {
        // Debug is false and this method does not log either, so spawning checks never reach the
        // debug log.
        return evaluate(null, regionManager.resolveAt(location), ProtectionFlag.MOB_SPAWNING, ProtectionFlag.MOB_SPAWNING.blockedMessageKey(), "mob-spawning-check", false);
    }

    public FlagCheckResult checkMobDamage(Player victim, Location location) {
        // The victim is passed as the player, so the victim's roles apply; bypass is ignored for
        // MOB_DAMAGE when config says bypass players stay protected.
        return evaluate(victim, regionManager.resolveAt(location), ProtectionFlag.MOB_DAMAGE, ProtectionFlag.MOB_DAMAGE.blockedMessageKey(), "mob-damage-check", true);
    }

    public FlagCheckResult checkLiquidFlow(Block source, Block destination) {
        RegionQuery sourceQuery = regionManager.resolveAt(source);
        // Evaluated without logging so that only the result actually returned is logged once,
        // below.
        FlagCheckResult sourceResult = evaluate(null, sourceQuery, ProtectionFlag.LIQUID_FLOW, ProtectionFlag.LIQUID_FLOW.blockedMessageKey(), "liquid-source-check", false);
        // A denied source stops the check, so the destination region is never resolved.
        if (sourceResult.denied()) {
            debug(null, sourceQuery, sourceResult);
            return sourceResult;
        }
        RegionQuery destinationQuery = regionManager.resolveAt(destination);
        FlagCheckResult destinationResult = evaluate(null, destinationQuery, ProtectionFlag.LIQUID_FLOW, ProtectionFlag.LIQUID_FLOW.blockedMessageKey(), "liquid-destination-check", false);
        debug(null, destinationQuery, destinationResult);
        return destinationResult;
    }

    public FlagCheckResult checkPistonMove(Block source, Block destination) {
        // A protector block at either end, in an active world, denies the move before any flag is
        // read, so pistons can never move a protector block.
        if (isProtectionWorldActive(source) && regionManager.getRegionByProtector(source).isPresent()
                || isProtectionWorldActive(destination) && regionManager.getRegionByProtector(destination).isPresent()) {
            FlagCheckResult result = FlagCheckResult.deny(ProtectionFlag.PISTONS, ProtectionFlag.PISTONS.blockedMessageKey(), "protector-block", List.of(), List.of());
            // No region was resolved, so the log uses an empty query at the source block's
            // coordinates.
            debug(null, RegionQuery.empty(source.getWorld().getName(), source.getX(), source.getY(), source.getZ()), result);
            return result;
        }
        RegionQuery sourceQuery = regionManager.resolveAt(source);
        FlagCheckResult sourceResult = evaluate(null, sourceQuery, ProtectionFlag.PISTONS, ProtectionFlag.PISTONS.blockedMessageKey(), "piston-source-check", false);
        if (sourceResult.denied()) {
            debug(null, sourceQuery, sourceResult);
            return sourceResult;
        }
        RegionQuery destinationQuery = regionManager.resolveAt(destination);
        FlagCheckResult destinationResult = evaluate(null, destinationQuery, ProtectionFlag.PISTONS, ProtectionFlag.PISTONS.blockedMessageKey(), "piston-destination-check", false);
        debug(null, destinationQuery, destinationResult);
        return destinationResult;
    }

    public boolean isExplosionProtected(Block block, ProtectionFlag sourceFlag) {
        // Protector blocks are always protected from explosions, whatever the flags say.
        if (isProtectionWorldActive(block) && regionManager.getRegionByProtector(block).isPresent()) {
            return true;
        }
        return checkExplosion(block.getLocation(), sourceFlag).denied();
    }

    /**
     * Decides whether a player may move into a place where PvP is off; a denial uses the combat
     * escape message.
     */
    public FlagCheckResult checkCombatEntry(Player player, RegionQuery from, RegionQuery to) {
        if (player == null) return FlagCheckResult.allow(ProtectionFlag.PVP, "no-player", List.of());
        if (PermissionUtil.hasBypass(player)) {
            // Bypass gives a native allow, but WorldGuard may still deny it through applyHybrid
            // depending on the mode.
            FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.PVP, COMBAT_ESCAPE_MESSAGE, "combat-safe-entry", FlagCheckResult.allow(ProtectionFlag.PVP, "permission-bypass", to.regions()), true);
            debug(player, to, result);
            return result;
        }
        if (to.isEmpty()) {
            // With no native region at the destination the native side is passed as undefined, so
            // only WorldGuard and the mode can deny.
            FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.PVP, COMBAT_ESCAPE_MESSAGE, "combat-safe-entry", FlagCheckResult.allow(ProtectionFlag.PVP, "destination-without-native-regions", List.of()), false);
            debug(player, to, result);
            return result;
        }
        List<ProtectionRegion> blocking = new ArrayList<>();
        for (ProtectionRegion region : to.regions()) {
            // Regions the player already stands in, with the same subzone on both sides (both null
            // counts as equal), are skipped, so only newly entered PvP-off areas block. Moving
            // from subzone s1 to s2 of one region is still checked.
            if (from != null && from.contains(region.getId()) && Objects.equals(from.subzoneId(region), to.subzoneId(region))) {
                continue;
            }
            // The region side uses isFlagEffectivelyAllowed and the subzone side gets a null
            // player, so member, guest or manager overrides never let a player into a PvP-off
            // zone; a purge makes PvP allowed here.
            if (decideSubzoneFlag(null, to, region, ProtectionFlag.PVP, RegionFlagDecision.of(isFlagEffectivelyAllowed(region, ProtectionFlag.PVP), "parent-pvp")).allowed()) {
                continue;
            }
            blocking.add(region);
        }
        // A denial lists every destination region as matched and only the PvP-off new ones as
        // blocking.
        FlagCheckResult nativeResult = blocking.isEmpty()
                ? FlagCheckResult.allow(ProtectionFlag.PVP, "combat-safe-entry-allowed", to.regions())
                : FlagCheckResult.deny(ProtectionFlag.PVP, COMBAT_ESCAPE_MESSAGE, "combat-safe-entry-blocked", to.regions(), blocking);
        FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.PVP, COMBAT_ESCAPE_MESSAGE, "combat-safe-entry", nativeResult, true);
        debug(player, to, result);
        return result;
    }

    public FlagCheckResult checkPvp(Player attacker, Entity source, Player victim) {
        // Missing players and self-damage are allowed without region lookups.
        if (attacker == null || victim == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return FlagCheckResult.allow(ProtectionFlag.PVP, "self-or-missing-player", List.of());
        }

        // A tagged source denies at once, whatever the current regions of either player allow.
        if (isMarkedNoPvpSource(source)) {
            FlagCheckResult result = FlagCheckResult.deny(ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "projectile-launched-from-no-pvp", regionManager.resolveAt(victim.getLocation()).regions(), regionManager.resolveAt(victim.getLocation()).regions());
            debug(attacker, regionManager.resolveAt(victim.getLocation()), result);
            return result;
        }

        // Checks run victim region, then source entity region, then attacker region, and the first
        // denial wins; each uses the attacker as player so the attacker's bypass and roles count.
        FlagCheckResult victimResult = evaluate(attacker, regionManager.resolveAt(victim.getLocation()), ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "victim-region", false);
        if (victimResult.denied()) {
            debug(attacker, regionManager.resolveAt(victim.getLocation()), victimResult);
            return victimResult;
        }

        // A null source, as in melee, skips the source region check.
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

    public void captureProjectilePvpState(Projectile projectile, Player shooter) {
        if (projectile == null || shooter == null) {
            return;
        }
        // PvP is judged where the shooter stands at launch; a denial tags the projectile so
        // checkPvp later denies even if it lands where PvP is allowed.
        FlagCheckResult result = evaluate(shooter, regionManager.resolveAt(shooter.getLocation()), ProtectionFlag.PVP, ProtectionFlag.PVP.blockedMessageKey(), "projectile-launch", false);
        if (result.denied()) {
            markNoPvpSource(projectile);
        }
        debug(shooter, regionManager.resolveAt(shooter.getLocation()), result);
    }

    public void inheritPvpState(Entity source, Entity derived) {
        if (source == null || derived == null) {
            return;
        }
        // Only copies an existing tag; an untagged source never clears a tag on the derived
        // entity.
        if (isMarkedNoPvpSource(source)) {
            markNoPvpSource(derived);
        }
    }

    public boolean isMarkedNoPvpSource(Entity entity) {
        if (entity == null) return false;
        return entity.getPersistentDataContainer().has(noPvpSourceKey, PersistentDataType.BYTE);
    }

    // Tags the entity so damage it causes later is treated as coming from a no-PvP area.
    private void markNoPvpSource(Entity entity) {
        // Sets the byte value 1; only the key's presence is read back.
        entity.getPersistentDataContainer().set(noPvpSourceKey, PersistentDataType.BYTE, (byte) 1);
    }

    private boolean isProtectionWorldActive(Block block) {
        // Null counts as inactive, so protector checks on a null block are false.
        return block != null && !configManager.isWorldDisabled(block.getWorld().getName());
    }

    /**
     * The base flag must allow before the specific flag is read. Example: EXPLOSIONS allows and
     * sourceFlag denies, so the result is sourceFlag's denial with reason prefix
     * "explosion-check-specific"; a null or equal sourceFlag returns the base result.
     */
    private FlagCheckResult checkCompound(RegionQuery query, ProtectionFlag baseFlag, ProtectionFlag specificFlag, String reasonPrefix) {
        FlagCheckResult baseResult = evaluate(null, query, baseFlag, baseFlag.blockedMessageKey(), reasonPrefix + "-base", false);
        if (baseResult.denied()) {
            debug(null, query, baseResult);
            return baseResult;
        }
        if (specificFlag == null || specificFlag == baseFlag) {
            debug(null, query, baseResult);
            return baseResult;
        }
        FlagCheckResult specificResult = evaluate(null, query, specificFlag, specificFlag.blockedMessageKey(), reasonPrefix + "-specific", false);
        debug(null, query, specificResult);
        return specificResult;
    }

    private FlagCheckResult evaluate(Player player, RegionQuery query, ProtectionFlag flag, String messageKey, String reasonPrefix, boolean debug) {
        // A null query is treated as having no regions.
        List<ProtectionRegion> matchedRegions = query == null ? List.of() : query.regions();
        boolean nativeDefined = query != null && !matchedRegions.isEmpty();
        if (!nativeDefined) {
            // With no native region the allow is marked undefined for applyHybrid, so WorldGuard
            // or the mode decides, and INVINCIBLE becomes a denial.
            FlagCheckResult result = applyHybrid(player, query, flag, messageKey, reasonPrefix, FlagCheckResult.allow(flag, reasonPrefix + ":no-native-region", matchedRegions), false);
            if (debug) debug(player, query, result);
            return result;
        }
        // The && binds tighter than ||: INVINCIBLE always ignores bypass, and MOB_DAMAGE ignores
        // it when config says so or when configManager is null.
        boolean bypassIgnored = flag == ProtectionFlag.INVINCIBLE
                || flag == ProtectionFlag.MOB_DAMAGE && (configManager == null || configManager.mobDamageProtectsBypassPlayers());
        if (!bypassIgnored && player != null && PermissionUtil.hasBypass(player)) {
            FlagCheckResult result = applyHybrid(player, query, flag, messageKey, reasonPrefix, FlagCheckResult.allow(flag, reasonPrefix + ":permission-bypass", matchedRegions), true);
            if (debug) debug(player, query, result);
            return result;
        }
        // In a purge, INVINCIBLE is denied straight away without asking WorldGuard; other flags
        // get a native allow that WorldGuard may still override.
        if (plugin instanceof AxoProtectionBlock axo && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            FlagCheckResult result = flag == ProtectionFlag.INVINCIBLE
                    ? FlagCheckResult.deny(flag, messageKey, reasonPrefix + ":purge-active", matchedRegions, matchedRegions)
                    : applyHybrid(player, query, flag, messageKey, reasonPrefix, FlagCheckResult.allow(flag, reasonPrefix + ":purge-active", matchedRegions), true);
            if (debug) debug(player, query, result);
            return result;
        }

        // Every matched region is both listed and evaluated here, unlike evaluateEntry.
        FlagCheckResult nativeResult = evaluateRegions(player, query, flag, messageKey, reasonPrefix, matchedRegions, matchedRegions);
        FlagCheckResult result = applyHybrid(player, query, flag, messageKey, reasonPrefix, nativeResult, true);
        if (debug) debug(player, query, result);
        return result;
    }

    private FlagCheckResult evaluateEntry(Player player, RegionQuery from, RegionQuery to, boolean debug) {
        // Same order of cases as evaluate, but only regions newly entered are evaluated while the
        // matched list stays every destination region.
        List<ProtectionRegion> matchedRegions = to == null ? List.of() : to.regions();
        if (to == null || matchedRegions.isEmpty()) {
            FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.ENTRY, ProtectionFlag.ENTRY.blockedMessageKey(), "entry-check",
                    FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:no-native-region", matchedRegions), false);
            if (debug) debug(player, to, result);
            return result;
        }
        if (player != null && PermissionUtil.hasBypass(player)) {
            FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.ENTRY, ProtectionFlag.ENTRY.blockedMessageKey(), "entry-check",
                    FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:permission-bypass", matchedRegions), true);
            if (debug) debug(player, to, result);
            return result;
        }
        if (plugin instanceof AxoProtectionBlock axo && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.ENTRY, ProtectionFlag.ENTRY.blockedMessageKey(), "entry-check", FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:purge-active", matchedRegions), true);
            if (debug) debug(player, to, result);
            return result;
        }

        // Only regions (or subzones) the player was not already in count as newly entered.
        List<ProtectionRegion> enteredRegions = new ArrayList<>();
        for (ProtectionRegion region : matchedRegions) {
            if (from != null && from.contains(region.getId()) && Objects.equals(from.subzoneId(region), to.subzoneId(region))) {
                continue;
            }
            enteredRegions.add(region);
        }
        // Staying within regions already occupied is allowed without asking WorldGuard at all.
        if (enteredRegions.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.allow(ProtectionFlag.ENTRY, "entry-check:no-new-region", matchedRegions);
            if (debug) debug(player, to, result);
            return result;
        }

        FlagCheckResult nativeResult = evaluateRegions(player, to, ProtectionFlag.ENTRY, ProtectionFlag.ENTRY.blockedMessageKey(), "entry-check", matchedRegions, enteredRegions);
        FlagCheckResult result = applyHybrid(player, to, ProtectionFlag.ENTRY, ProtectionFlag.ENTRY.blockedMessageKey(), "entry-check", nativeResult, true);
        if (debug) debug(player, to, result);
        return result;
    }

    // Combines the native region decision with the WorldGuard decision according to the configured mode.
    private FlagCheckResult applyHybrid(Player player, RegionQuery query, ProtectionFlag flag, String messageKey, String reasonPrefix, FlagCheckResult nativeResult, boolean nativeDefined) {
        HybridFlagMode mode = worldGuardService.resolutionMode();
        // An undefined native side gives an empty decision, whatever nativeResult holds.
        Optional<Boolean> nativeDecision = nativeDefined ? Optional.of(nativeResult.allowed()) : Optional.empty();
        // NATIVE_ONLY never queries WorldGuard.
        Optional<Boolean> worldGuardDecision = mode == HybridFlagMode.NATIVE_ONLY
                ? Optional.empty()
                : worldGuardService.queryFlag(player, query, flag);
        // INVINCIBLE with no answer from either side is denied, so invincibility needs a region or
        // WorldGuard flag that grants it.
        if (flag == ProtectionFlag.INVINCIBLE && nativeDecision.isEmpty() && worldGuardDecision.isEmpty()) {
            return FlagCheckResult.deny(flag, messageKey, reasonPrefix + ":no-invincibility-region", List.of(), List.of());
        }
        HybridFlagDecision decision = HybridFlagDecision.resolve(mode, nativeDecision, worldGuardDecision);
        // A native pick with a defined native side returns nativeResult unchanged, keeping its
        // reason and blocking regions.
        if (decision.source().equals("native") && nativeDefined) {
            return nativeResult;
        }
        if (decision.allowed()) {
            // Any other allow gets a fresh result whose reason is the prefix, ":hybrid-", the
            // decision source and "-allow".
            return FlagCheckResult.allow(flag, reasonPrefix + ":hybrid-" + decision.source() + "-allow", nativeResult.matchedRegions());
        }
        if (nativeResult.denied() && decision.source().equals("native")) {
            return nativeResult;
        }
        // A denial from another source has no native blocking regions to report, so its blocking
        // list is empty.
        return FlagCheckResult.deny(flag, messageKey, reasonPrefix + ":hybrid-" + decision.source() + "-deny", nativeResult.matchedRegions(), List.of());
    }

    private FlagCheckResult evaluateRegions(Player player, RegionQuery query, ProtectionFlag flag, String messageKey, String reasonPrefix, List<ProtectionRegion> matchedRegions, List<ProtectionRegion> regionsToEvaluate) {
        // Bans are kept apart from ordinary denials so that they can take precedence with their
        // own message.
        List<ProtectionRegion> blocking = new ArrayList<>();
        List<ProtectionRegion> bannedBlocking = new ArrayList<>();
        String decisionReason = "allowed";
        for (ProtectionRegion region : regionsToEvaluate) {
            RegionFlagDecision decision = decideRegionFlag(player, region, flag);
            // The region decision is made first and the subzone at the queried block may then
            // override it.
            decision = decideSubzoneFlag(player, query, region, flag, decision);
            if (decision.banned()) {
                bannedBlocking.add(region);
                continue;
            }
            if (decision.allowed()) {
                // Among allowed regions the last reason other than "allowed" is kept. Example: one
                // region allowed by "member-role-flag" and one plain "allowed" gives reason prefix
                // plus ":member-role-flag".
                if (!"allowed".equals(decision.reason())) {
                    decisionReason = decision.reason();
                }
                continue;
            }
            blocking.add(region);
            // This reason only matters for logging; a denial below always uses the
            // ":flag-disabled" reason.
            decisionReason = decision.reason();
        }

        // Any ban denies with the "region-banned-entry" message, even if other regions block or
        // allow.
        if (!bannedBlocking.isEmpty()) {
            return FlagCheckResult.deny(flag, "region-banned-entry", reasonPrefix + ":banned", matchedRegions, bannedBlocking);
        }
        return blocking.isEmpty()
                ? FlagCheckResult.allow(flag, reasonPrefix + ":" + decisionReason, matchedRegions)
                : FlagCheckResult.deny(flag, messageKey, reasonPrefix + ":flag-disabled", matchedRegions, blocking);
    }

    private RegionFlagDecision decideRegionFlag(Player player, ProtectionRegion region, ProtectionFlag flag) {
        if (region == null || flag == null) {
            return RegionFlagDecision.allow("invalid-input");
        }
        if (player != null) {
            UUID playerId = player.getUniqueId();
            // Bans only affect ENTRY and are checked before everything else, so even a locked
            // allow cannot admit a banned player.
            if (flag == ProtectionFlag.ENTRY && region.isBanned(playerId)) {
                return RegionFlagDecision.bannedDecision();
            }
        }

        FlagResolution baseDecision = effectiveBaseFlag(region, flag);
        // A locked base state wins over every role override.
        if (baseDecision.locked()) {
            return RegionFlagDecision.of(baseDecision.allowed(), baseDecision.source());
        }

        if (player != null) {
            UUID playerId = player.getUniqueId();
            Optional<RegionFlagDecision> publicOrMemberDecision = secondaryPermissionDecision(playerId, region, flag);
            if (publicOrMemberDecision.isPresent()) {
                RegionFlagDecision roleDecision = publicOrMemberDecision.get();
                // The role's allow or deny goes into the base resolution through withRole, and the
                // resolution it returns supplies the final allowed value and source.
                FlagResolution resolved = baseDecision.withRole(flag, FlagState.fromBoolean(roleDecision.allowed()), roleDecision.reason());
                return RegionFlagDecision.of(resolved.allowed(), resolved.source());
            }
            // Managers are allowed only for flags that accept role overrides;
            // secondaryPermissionDecision returns empty for them so this branch is reached.
            if (flag.allowsRoleOverride() && region.isManager(playerId)) {
                FlagResolution resolved = baseDecision.withRole(flag, FlagState.ALLOW, "region-manager");
                return RegionFlagDecision.of(resolved.allowed(), resolved.source());
            }
        }
        return RegionFlagDecision.of(baseDecision.allowed(), baseDecision.source());
    }

    private RegionFlagDecision decideSubzoneFlag(Player player, RegionQuery query, ProtectionRegion parent, ProtectionFlag flag, RegionFlagDecision inherited) {
        // Bans and parents without subzones keep the region decision unchanged.
        if (query == null || inherited.banned() || parent.getSubzones() == null || parent.getSubzones().zones().isEmpty()) {
            return inherited;
        }
        // Subzones are on unless config sets subzones.enabled to false.
        if (!configManager.config().getBoolean("subzones.enabled", true)) {
            return inherited;
        }
        // The subzone is found from the query's block coordinates, not from the player's position.
        Subzone zone = parent.getSubzones().at(query.blockX(), query.blockY(), query.blockZ());
        if (zone == null) {
            return inherited;
        }

        FlagResolution base = effectiveBaseFlag(parent, flag);
        // A locked parent flag cannot be changed by any subzone.
        if (base.locked()) {
            return inherited;
        }

        // A flag is restricted when overrides are off or it is listed under parent-restricted,
        // matched without case and with '-' read as '_', so "mob-damage" matches MOB_DAMAGE.
        boolean restricted = !configManager.config().getBoolean("subzones.flags.allow-overrides", true)
                || configManager.config().getStringList("subzones.flags.parent-restricted").stream().anyMatch(key ->
                key.equalsIgnoreCase(flag.name()) || key.replace('-', '_').equalsIgnoreCase(flag.name()));

        // Restriction only stops a subzone from loosening a parent denial; a parent allow can
        // still be turned into a denial.
        if (restricted && !inherited.allowed()) {
            return inherited;
        }
        // Parent managers keep the region decision for role-overridable flags, so subzones cannot
        // restrict them.
        if (player != null && parent.isManager(player.getUniqueId()) && flag.allowsRoleOverride()) {
            return inherited;
        }

        Boolean value = null;
        if (player != null && zone.members().containsKey(player.getUniqueId()) && flag.allowsRoleOverride()) {
            // A subzone member with no stored value for this flag is allowed by default.
            value = zone.memberFlags().getOrDefault(player.getUniqueId(), Map.of()).getOrDefault(flag, true);
        }
        if (value == null) {
            // Without a member value the subzone-wide setting applies, and with neither the region
            // decision stands.
            value = zone.flags().get(flag);
        }
        if (value == null) {
            return inherited;
        }
        return RegionFlagDecision.of(value, "subzone:" + zone.id());
    }

    private Optional<RegionFlagDecision> secondaryPermissionDecision(UUID playerId, ProtectionRegion region, ProtectionFlag flag) {
        // Only secondary permission flags get a role decision; an empty result means
        // decideRegionFlag continues with its own checks.
        if (playerId == null || region == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return Optional.empty();
        }
        if (region.isMember(playerId)) {
            // Members are checked first and default to allowed when no member value is stored.
            return Optional.of(RegionFlagDecision.of(region.memberFlagValue(playerId, flag).orElse(true), "member-role-flag"));
        }
        if (region.isManager(playerId)) {
            // Managers return empty so decideRegionFlag's manager branch handles them.
            return Optional.empty();
        }
        if (region.isGuest(playerId)) {
            return Optional.of(RegionFlagDecision.of(region.isGuestFlagAllowed(playerId, flag), "guest-role-flag"));
        }
        // Players with no role get a public answer only for flags that are also public guest
        // permission flags.
        if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return Optional.empty();
        }
        return Optional.of(RegionFlagDecision.of(region.isPublicGuestFlagAllowed(flag), "public-role-flag"));
    }
    /**
     * The banned field separates a ban from a plain denial, so evaluateRegions can use the ban
     * message and decideSubzoneFlag never overrides it.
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

    public FlagResolution effectiveBaseFlag(ProtectionRegion region, ProtectionFlag flag) {
        // A null region resolves with an INHERIT region state.
        return effectiveBaseFlag(region, flag, region == null ? FlagState.INHERIT : region.flagState(flag));
    }

    public FlagResolution effectiveBaseFlag(ProtectionRegion region, ProtectionFlag flag, FlagState regionState) {
        // A null flag resolves as allowed and unlocked.
        if (flag == null) return new FlagResolution(true, FlagState.ALLOW, "invalid-input", false);
        // The protection block type's state is used when the region's type is found; otherwise
        // that layer is INHERIT.
        FlagState typeState = protectionBlockManager == null || region == null
                ? FlagState.INHERIT
                : protectionBlockManager.findType(region).map(type -> type.flagState(flag)).orElse(FlagState.INHERIT);
        // Config default, global lock, type state and region state are passed to
        // FlagResolution.resolve, with a null region state read as INHERIT.
        FlagResolution resolution = FlagResolution.resolve(
                flag,
                configManager.defaultFlagState(flag),
                configManager.isFlagGloballyLocked(flag),
                typeState,
                regionState == null ? FlagState.INHERIT : regionState
        );
        // An upgrade lock replaces the resolved value with the upgrade manager's allowed value for
        // this flag.
        if (region != null && upgradeManager != null && upgradeManager.isFlagLocked(region, flag)) {
            return resolution.withUpgradeLock(upgradeManager.effectiveFlagAllowed(region, flag));
        }
        return resolution;
    }

    private void debug(Player player, RegionQuery query, FlagCheckResult result) {
        // Nothing is built or logged unless flag debug is on in config.
        if (!configManager.flagDebugEnabled()) {
            return;
        }
        String actor = player == null ? "environment" : player.getName();
        // A null query logs an empty world name and coordinates of 0.
        String world = query == null ? "" : query.worldName();
        int blockX = query == null ? 0 : query.blockX();
        int blockY = query == null ? 0 : query.blockY();
        int blockZ = query == null ? 0 : query.blockZ();
        String matchedRegions = describeRegions(result.matchedRegions());
        String blockingRegions = describeRegions(result.blockingRegions());
        plugin.getLogger().info("[FlagDebug] actor=" + actor + " world=" + world + " x=" + blockX + " y=" + blockY + " z=" + blockZ + " flag=" + result.flag() + " result=" + (result.allowed() ? "ALLOW" : "DENY") + " reason=" + result.reason() + " matched=" + matchedRegions + " blocked=" + blockingRegions);
    }

    private String describeRegions(List<ProtectionRegion> regions) {
        // Null and empty lists both print "[]"; other entries print as name#shortId.
        if (regions == null || regions.isEmpty()) return "[]";
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (ProtectionRegion region : regions) {
            joiner.add(region.getName() + "#" + region.getShortId());
        }
        return joiner.toString();
    }
}
