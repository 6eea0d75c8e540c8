/*
 * Declares the contract other plugins use to look up protection regions, run permission checks,
 * change regions, and drive combat tagging, protection block items, backups and menus. Lookups
 * return region, block type or backup snapshot records, wrapped in Optional or List. Permission
 * checks return ProtectionCheckResult, and can gives the same answer as a plain boolean. Region
 * changes return ProtectionMutationResult. Apart from the two create calls, each change takes the
 * region UUID and the acting Player.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * External API for AxoProtectionBlock integrations.
 *
 * <p>Read-only queries return snapshots; changes are made through explicit
 * mutation calls that return a result.</p>
 */
public interface AxoProtectionBlockApi {
    String version();

    boolean enabled();

    /**
     * Yields one region or empty, while regionsAt returns a List for callers that need every
     * region at the location.
     */
    Optional<ProtectionRegionSnapshot> regionAt(Location location);

    List<ProtectionRegionSnapshot> regionsAt(Location location);

    Optional<ProtectionRegionSnapshot> regionByProtector(Block block);

    Optional<ProtectionRegionSnapshot> regionById(UUID regionId);

    Optional<ProtectionRegionSnapshot> findRegion(String reference);

    List<ProtectionRegionSnapshot> allRegions();

    List<ProtectionRegionSnapshot> regionsByOwner(UUID ownerId);

    List<ProtectionRegionSnapshot> regionsAccessibleBy(UUID playerId);

    /**
     * Returns only a count, instead of the snapshot list that regionsByOwner builds.
     */
    int countOwnedRegions(UUID ownerId);

    boolean isProtected(Location location);

    boolean isProtectorBlock(Block block);

    boolean contains(UUID regionId, Location location);

    /**
     * The overload without a Player has no player to test, so its only inputs are the location and
     * the flag.
     */
    ProtectionCheckResult check(Player player, Location location, ProtectionFlag flag);

    ProtectionCheckResult check(Location location, ProtectionFlag flag);

    /**
     * Boolean counterparts of the two check overloads, giving a yes or no instead of a result
     * object.
     */
    boolean can(Player player, Location location, ProtectionFlag flag);

    boolean can(Location location, ProtectionFlag flag);

    /**
     * Entry checks take both the origin and the destination of a move, so the result can depend on
     * passing from one location to the other.
     */
    ProtectionCheckResult checkEntry(Player player, Location from, Location to);

    ProtectionCheckResult checkCombatEntry(Player player, Location from, Location to);

    ProtectionCheckResult checkPvp(Player attacker, Entity target, Player defender);

    /**
     * Two ways to create a protection at a block: by a block type id string, or through a
     * ProtectionCreateRequest object.
     */
    ProtectionMutationResult createProtection(Player player, Block block, String blockTypeId);

    ProtectionMutationResult createProtection(Player player, Block block, ProtectionCreateRequest request);

    /**
     * Claims an explicit set of chunks instead of a radius around the block, with the block
     * material and the region name passed in directly.
     */
    ProtectionMutationResult createChunkProtection(
            Player player,
            Block block,
            Collection<ProtectionChunkSnapshot> chunks,
            Material protectionMaterial,
            String name
    );

    ProtectionMutationResult removeRegion(UUID regionId, Player actor, boolean dropProtectionBlock);

    /**
     * Takes a separate radius for each axis, matching the xRadius, yRadius and zRadius fields of
     * ProtectionBlockTypeSnapshot.
     */
    ProtectionMutationResult resizeRegion(UUID regionId, int xRadius, int yRadius, int zRadius, Player actor);

    ProtectionMutationResult setRegionActive(UUID regionId, boolean active, Player actor);

    ProtectionMutationResult setRegionName(UUID regionId, String name, Player actor);

    ProtectionMutationResult transferRegion(UUID regionId, UUID newOwnerId, String newOwnerName, Player actor);

    ProtectionMutationResult setHome(UUID regionId, Location location, Player actor);

    ProtectionMutationResult clearHome(UUID regionId, Player actor);

    ProtectionMutationResult setProtectionBlockMaterial(UUID regionId, Material material, boolean replaceBlock, Player actor);

    ProtectionMutationResult setProtectionBlockHidden(UUID regionId, boolean hidden, Player actor);

    ProtectionMutationResult setFlightEnabled(UUID regionId, boolean enabled, Player actor);

    ProtectionMutationResult setRegionMessage(UUID regionId, RegionMessageType type, String message, Player actor);

    ProtectionMutationResult setRegionMessageEnabled(UUID regionId, RegionMessageType type, boolean enabled, Player actor);

    /**
     * Each permission setter comes in a boolean form and a FlagState form. The FlagState form can
     * pass values such as FlagState.INHERIT, while the boolean form only says allowed or not.
     */
    ProtectionMutationResult setFlag(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setFlagState(UUID regionId, ProtectionFlag flag, FlagState state, Player actor);

    ProtectionMutationResult setPublicPermission(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setPublicPermissionState(UUID regionId, ProtectionFlag flag, FlagState state, Player actor);

    ProtectionMutationResult setPublicFlight(UUID regionId, boolean enabled, Player actor);

    /**
     * Member-level setters name the affected member by UUID, separately from the actor Player
     * making the change.
     */
    ProtectionMutationResult setMemberPermission(UUID regionId, UUID playerId, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setMemberPermissionState(UUID regionId, UUID playerId, ProtectionFlag flag, FlagState state, Player actor);

    ProtectionMutationResult setMemberFlight(UUID regionId, UUID playerId, boolean enabled, Player actor);

    ProtectionMutationResult setDefaultMemberPermission(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setDefaultMemberPermissionState(UUID regionId, ProtectionFlag flag, FlagState state, Player actor);

    ProtectionMutationResult setDefaultMemberFlight(UUID regionId, boolean enabled, Player actor);

    /**
     * Add and ban calls take a player name along with the UUID, while the matching remove and
     * unban calls take only the UUID.
     */
    ProtectionMutationResult addMember(UUID regionId, UUID playerId, String playerName, Player actor);

    ProtectionMutationResult removeMember(UUID regionId, UUID playerId, Player actor);

    ProtectionMutationResult addCoOwner(UUID regionId, UUID playerId, String playerName, Player actor);

    ProtectionMutationResult removeCoOwner(UUID regionId, UUID playerId, Player actor);

    ProtectionMutationResult banPlayer(UUID regionId, UUID playerId, String playerName, Player actor);

    ProtectionMutationResult unbanPlayer(UUID regionId, UUID playerId, Player actor);

    ProtectionMutationResult unlockFlagUpgrade(UUID regionId, ProtectionFlag flag, Player actor);

    /**
     * Replaces the whole chunk set in one call, while addClaimedChunk and removeClaimedChunk
     * change a single chunk. All three take an anchor block and a protection material.
     */
    ProtectionMutationResult replaceClaimedChunks(
            UUID regionId,
            Collection<ProtectionChunkSnapshot> chunks,
            Block anchor,
            Material protectionMaterial,
            Player actor
    );

    ProtectionMutationResult addClaimedChunk(
            UUID regionId,
            ProtectionChunkSnapshot chunk,
            Block anchor,
            Material protectionMaterial,
            Player actor
    );

    ProtectionMutationResult removeClaimedChunk(
            UUID regionId,
            ProtectionChunkSnapshot chunk,
            Block anchor,
            Material protectionMaterial,
            Player actor
    );

    /**
     * The single-region border calls return a boolean, while the collection overload of
     * showCombatBorder returns nothing.
     */
    boolean showRegionBorder(Player player, UUID regionId);

    boolean showCombatBorder(Player player, UUID regionId);

    void showCombatBorder(Player player, Collection<UUID> regionIds);

    boolean isInCombat(Player player);

    void tagCombat(Player attacker, Player target);

    void clearCombat(Player player);

    List<ProtectionBlockTypeSnapshot> protectionBlockTypes();

    Optional<ProtectionBlockTypeSnapshot> protectionBlockType(String id);

    /**
     * This overload takes a target name and returns an Optional, while the radius overload returns
     * an ItemStack directly.
     */
    Optional<ItemStack> createProtectionBlockItem(String id, String targetName);

    ItemStack createProtectionBlockItem(String id, int radius);

    boolean isProtectionBlockItem(ItemStack item);

    List<ProtectionBackupSnapshot> backups(UUID regionId);

    /**
     * Reports completion through the onSuccess callback rather than a return value, and accepts
     * any CommandSender as the actor, not only a Player.
     */
    void createBackup(CommandSender actor, UUID regionId, Runnable onSuccess);

    void openMainMenu(Player player);

    void openProtectionListMenu(Player player, int page);

    /**
     * Region menus take adminView and a returnPage int along with the region id, and pass both
     * through with the call.
     */
    void openProtectionManageMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openMembersMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openFlagsMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openLogsMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openAdminMenu(Player player, int page, String filter);

    void openRecipeBrowser(Player player, int page);

    void openHomesMenu(Player player, int page);

    void openConfirmDelete(Player player, UUID regionId, boolean adminView, int returnPage);
}
