/*
 * Decides whether an action is allowed inside protection regions and returns a `FlagCheckResult`
 * describing why. Public checks resolve a location, block or entity position to a `RegionQuery`
 * through `RegionManager` and pass it into `evaluate`, which requires every matched region to
 * allow the flag. Compound checks (explosions, mob damage, liquid flow, pistons, PvP) chain
 * several evaluations, stop at the first denial and log once with the final result. A projectile
 * fired from a no-PvP position is tagged with a persistent-data marker, so later damage checks
 * deny it no matter where it hits.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.RegionQuery;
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
     * This message key is used when a combat-entry move is denied, instead of the PvP flag's usual
     * blocked-message key.
     */
    private static final String COMBAT_ESCAPE_MESSAGE = "combat-safe-zone-blocked";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    /**
     * The key is namespaced to this plugin. An entity is treated as marked whenever a byte value
     * exists under this key.
     */
    private final NamespacedKey noPvpSourceKey;

    public FlagManager(JavaPlugin plugin, ConfigManager configManager, RegionManager regionManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.noPvpSourceKey = new NamespacedKey(plugin, "no_pvp_source");
    }

    /**
     * Both `can` overloads keep only the allowed bit and drop the reason and region lists.
     */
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
        return regionManager.getRegionByProtector(block).isPresent();
    }

    public FlagCheckResult check(Player player, Location location, ProtectionFlag flag) {
        return check(player, regionManager.resolveAt(location), flag);
    }

    public FlagCheckResult check(Player player, Block block, ProtectionFlag flag) {
        return check(player, regionManager.resolveAt(block), flag);
    }

    /**
     * Direct checks pass `debug = true`, so `evaluate` logs by itself. Compound checks pass false
     * and log the one final result themselves, so each check writes a single log line.
     */
    public FlagCheckResult check(Player player, RegionQuery query, ProtectionFlag flag) {
        return evaluate(player, query, flag, flag.blockedMessageKey(), "direct-check", true);
    }

    public FlagCheckResult check(Location location, ProtectionFlag flag) {
        return check(regionManager.resolveAt(location), flag);
    }

    public FlagCheckResult check(Block block, ProtectionFlag flag) {
        return check(regionManager.resolveAt(block), flag);
    }

    /**
     * With a null player, ban, bypass and trusted handling never apply; only the region flag
     * settings decide the result.
     */
    public FlagCheckResult check(RegionQuery query, ProtectionFlag flag) {
        return evaluate(null, query, flag, flag.blockedMessageKey(), "environment-check", true);
    }

    /**
     * The explosion passes only if the general `EXPLOSIONS` flag and the source-specific flag both
     * allow it in every region at the location.
     */
    public FlagCheckResult checkExplosion(Location location, ProtectionFlag sourceFlag) {
        RegionQuery query = regionManager.resolveAt(location);
        return checkCompound(query, ProtectionFlag.EXPLOSIONS, sourceFlag, "explosion-check");
    }

    public FlagCheckResult checkMobDamage(Location location) {
        RegionQuery query = regionManager.resolveAt(location);
        return checkCompound(query, ProtectionFlag.ENTITY_DAMAGE, ProtectionFlag.MOB_DAMAGE, "mob-damage-check");
    }

    /**
     * Flow is denied if the regions at either block disable `LIQUID_FLOW`. The source is checked
     * first, and a source denial is returned without checking the destination.
     */
    public FlagCheckResult checkLiquidFlow(Block source, Block destination) {
        FlagCheckResult sourceResult = evaluate(
                null,
                regionManager.resolveAt(source),
                ProtectionFlag.LIQUID_FLOW,
                ProtectionFlag.LIQUID_FLOW.blockedMessageKey(),
                "liquid-source-check",
                false
        );
        if (sourceResult.denied()) {
            debug(null, regionManager.resolveAt(source), sourceResult);
            return sourceResult;
        }

        FlagCheckResult destinationResult = evaluate(
                null,
                regionManager.resolveAt(destination),
                ProtectionFlag.LIQUID_FLOW,
                ProtectionFlag.LIQUID_FLOW.blockedMessageKey(),
                "liquid-destination-check",
                false
        );
        debug(null, regionManager.resolveAt(destination), destinationResult);
        return destinationResult;
    }

    public FlagCheckResult checkPistonMove(Block source, Block destination) {
        // Protector blocks themselves can never be pushed or pulled.
        if (regionManager.getRegionByProtector(source).isPresent() || regionManager.getRegionByProtector(destination).isPresent()) {
            FlagCheckResult result = FlagCheckResult.deny(
                    ProtectionFlag.PISTONS,
                    ProtectionFlag.PISTONS.blockedMessageKey(),
                    "protector-block",
                    List.of(),
                    List.of()
            );
            // No region was resolved on this path, so the log uses an empty query carrying only
            // the source block's world and coordinates.
            debug(null, RegionQuery.empty(source.getWorld().getName(), source.getX(), source.getY(), source.getZ()), result);
            return result;
        }

        // Past the protector test, pistons follow the same two-stage rule as liquid flow: the
        // source block's regions are checked first, then the destination's.
        FlagCheckResult sourceResult = evaluate(
                null,
                regionManager.resolveAt(source),
                ProtectionFlag.PISTONS,
                ProtectionFlag.PISTONS.blockedMessageKey(),
                "piston-source-check",
                false
        );
        if (sourceResult.denied()) {
            debug(null, regionManager.resolveAt(source), sourceResult);
            return sourceResult;
        }

        FlagCheckResult destinationResult = evaluate(
                null,
                regionManager.resolveAt(destination),
                ProtectionFlag.PISTONS,
                ProtectionFlag.PISTONS.blockedMessageKey(),
                "piston-destination-check",
                false
        );
        debug(null, regionManager.resolveAt(destination), destinationResult);
        return destinationResult;
    }

    /**
     * A protector block counts as protected even when every region flag would allow the explosion.
     * Otherwise the answer is whether `checkExplosion` denies.
     */
    public boolean isExplosionProtected(Block block, ProtectionFlag sourceFlag) {
        if (regionManager.getRegionByProtector(block).isPresent()) {
            return true;
        }
        return checkExplosion(block.getLocation(), sourceFlag).denied();
    }

    /**
     * Checks whether a player may move from one region set into another. A null player, a bypass
     * holder, or a destination with no regions is always allowed. `to` must be non-null. A null
     * `from` treats every destination region as newly entered.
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

        // Only newly entered regions without PvP block the move.
        List<ProtectionRegion> blocking = new ArrayList<>();
        for (ProtectionRegion region : to.regions()) {
            if ((from != null && from.contains(region.getId())) || region.isFlagAllowed(ProtectionFlag.PVP)) {
                continue;
            }
            blocking.add(region);
        }

        // For example, with `from` holding A and `to` holding A and B, where neither allows PvP,
        // only B is blocking. The move is denied, and B is reported as the blocking region.
        FlagCheckResult result = blocking.isEmpty()
                ? FlagCheckResult.allow(ProtectionFlag.PVP, "combat-safe-entry-allowed", to.regions())
                : FlagCheckResult.deny(
                ProtectionFlag.PVP,
                COMBAT_ESCAPE_MESSAGE,
                "combat-safe-entry-blocked",
                to.regions(),
                blocking
        );
        debug(player, to, result);
        return result;
    }

    /**
     * The order of checks is: self or missing player, attacker bypass, marked projectile, the
     * victim's regions, the source entity's regions, then the attacker's regions. The first denial
     * wins. A trusted attacker can pass a region only when the PvP flag permits trusted bypass.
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

        // A marked source denies even if the victim stands where PvP is allowed. Both the matched
        // and the blocking lists are the victim's regions.
        if (isMarkedNoPvpSource(source)) {
            FlagCheckResult result = FlagCheckResult.deny(
                    ProtectionFlag.PVP,
                    ProtectionFlag.PVP.blockedMessageKey(),
                    "projectile-launched-from-no-pvp",
                    regionManager.resolveAt(victim.getLocation()).regions(),
                    regionManager.resolveAt(victim.getLocation()).regions()
            );
            debug(attacker, regionManager.resolveAt(victim.getLocation()), result);
            return result;
        }

        FlagCheckResult victimResult = evaluate(
                attacker,
                regionManager.resolveAt(victim.getLocation()),
                ProtectionFlag.PVP,
                ProtectionFlag.PVP.blockedMessageKey(),
                "victim-region",
                false
        );
        if (victimResult.denied()) {
            debug(attacker, regionManager.resolveAt(victim.getLocation()), victimResult);
            return victimResult;
        }

        // With a null source, only the victim's and the attacker's regions are checked.
        if (source != null) {
            FlagCheckResult sourceResult = evaluate(
                    attacker,
                    regionManager.resolveAt(source.getLocation()),
                    ProtectionFlag.PVP,
                    ProtectionFlag.PVP.blockedMessageKey(),
                    "source-region",
                    false
            );
            if (sourceResult.denied()) {
                debug(attacker, regionManager.resolveAt(source.getLocation()), sourceResult);
                return sourceResult;
            }
        }

        FlagCheckResult attackerResult = evaluate(
                attacker,
                regionManager.resolveAt(attacker.getLocation()),
                ProtectionFlag.PVP,
                ProtectionFlag.PVP.blockedMessageKey(),
                "attacker-region",
                false
        );
        debug(attacker, regionManager.resolveAt(attacker.getLocation()), attackerResult);
        return attackerResult;
    }

    /**
     * Shooters holding bypass never have their projectiles marked. The check uses the shooter's
     * position at the moment of launch.
     */
    public void captureProjectilePvpState(Projectile projectile, Player shooter) {
        if (projectile == null || shooter == null || PermissionUtil.hasBypass(shooter)) {
            return;
        }

        // Projectiles fired from a no-PvP region stay harmless wherever they land.
        FlagCheckResult result = evaluate(
                shooter,
                regionManager.resolveAt(shooter.getLocation()),
                ProtectionFlag.PVP,
                ProtectionFlag.PVP.blockedMessageKey(),
                "projectile-launch",
                false
        );
        if (result.denied()) {
            markNoPvpSource(projectile);
        }
        debug(shooter, regionManager.resolveAt(shooter.getLocation()), result);
    }

    /**
     * Copies the marker forward from a marked source. An unmarked source leaves the derived entity
     * as it is and never clears a marker it already has.
     */
    public void inheritPvpState(Entity source, Entity derived) {
        if (source == null || derived == null) {
            return;
        }
        if (isMarkedNoPvpSource(source)) {
            markNoPvpSource(derived);
        }
    }

    /**
     * Only the presence of the key is checked; the stored value does not matter. A null entity is
     * never marked.
     */
    public boolean isMarkedNoPvpSource(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(noPvpSourceKey, PersistentDataType.BYTE);
    }

    private void markNoPvpSource(Entity entity) {
        entity.getPersistentDataContainer().set(noPvpSourceKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * The base flag is evaluated first, and its denial is returned as is. The specific flag is
     * evaluated only when it is non-null and different from the base flag. For example,
     * `checkExplosion` with a null source flag evaluates only `EXPLOSIONS`.
     */
    private FlagCheckResult checkCompound(RegionQuery query,
                                          ProtectionFlag baseFlag,
                                          ProtectionFlag specificFlag,
                                          String reasonPrefix) {
        FlagCheckResult baseResult = evaluate(null, query, baseFlag, baseFlag.blockedMessageKey(), reasonPrefix + "-base", false);
        if (baseResult.denied()) {
            debug(null, query, baseResult);
            return baseResult;
        }

        if (specificFlag == null || specificFlag == baseFlag) {
            debug(null, query, baseResult);
            return baseResult;
        }

        FlagCheckResult specificResult = evaluate(
                null,
                query,
                specificFlag,
                specificFlag.blockedMessageKey(),
                reasonPrefix + "-specific",
                false
        );
        debug(null, query, specificResult);
        return specificResult;
    }

    /**
     * A null query or a query with no regions is allowed, and so is a player holding bypass.
     * Otherwise every matched region is scanned. A ban on `ENTRY` denies with its own message key
     * and takes precedence over flag denials. Any region that neither allows the flag nor trusts
     * the player (for a flag that permits trusted bypass) blocks. For example, A allows, B
     * disables, and the player is trusted in B, so the result is allowed with reason
     * `:trusted-bypass`.
     */
    private FlagCheckResult evaluate(Player player,
                                     RegionQuery query,
                                     ProtectionFlag flag,
                                     String messageKey,
                                     String reasonPrefix,
                                     boolean debug) {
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

        List<ProtectionRegion> blocking = new ArrayList<>();
        List<ProtectionRegion> bannedBlocking = new ArrayList<>();
        boolean trustedBypassUsed = false;

        for (ProtectionRegion region : matchedRegions) {
            // Bans are checked before the flag value, so a banned player is blocked even in a
            // region where `ENTRY` is allowed.
            if (player != null && flag == ProtectionFlag.ENTRY && region.isBanned(player.getUniqueId())) {
                bannedBlocking.add(region);
                continue;
            }

            if (region.isFlagAllowed(flag)) {
                continue;
            }

            if (player != null && flag.allowsTrustedBypass() && region.isTrusted(player.getUniqueId())) {
                trustedBypassUsed = true;
                continue;
            }

            blocking.add(region);
        }

        if (!bannedBlocking.isEmpty()) {
            FlagCheckResult result = FlagCheckResult.deny(flag, "region-banned-entry", reasonPrefix + ":banned", matchedRegions, bannedBlocking);
            if (debug) {
                debug(player, query, result);
            }
            return result;
        }

        FlagCheckResult result = blocking.isEmpty()
                ? FlagCheckResult.allow(flag, reasonPrefix + (trustedBypassUsed ? ":trusted-bypass" : ":allowed"), matchedRegions)
                : FlagCheckResult.deny(flag, messageKey, reasonPrefix + ":flag-disabled", matchedRegions, blocking);
        if (debug) {
            debug(player, query, result);
        }
        return result;
    }

    /**
     * Does nothing unless flag debugging is enabled in the config. A null query logs an empty
     * world name and coordinates 0, 0, 0.
     */
    private void debug(Player player, RegionQuery query, FlagCheckResult result) {
        if (!configManager.flagDebugEnabled()) {
            return;
        }

        String actor = player == null ? "environment" : player.getName();
        String world = query == null ? "" : query.worldName();
        int x = query == null ? 0 : query.blockX();
        int y = query == null ? 0 : query.blockY();
        int z = query == null ? 0 : query.blockZ();
        String matched = describeRegions(result.matchedRegions());
        String blocking = describeRegions(result.blockingRegions());
        plugin.getLogger().info(
                "[FlagDebug] actor=" + actor +
                        " world=" + world +
                        " x=" + x +
                        " y=" + y +
                        " z=" + z +
                        " flag=" + result.flag() +
                        " result=" + (result.allowed() ? "ALLOW" : "DENY") +
                        " reason=" + result.reason() +
                        " matched=" + matched +
                        " blocked=" + blocking
        );
    }

    /**
     * Formats regions as, for example, `[Spawn#ab12, Farm#cd34]`, or `[]` for null or empty.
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
