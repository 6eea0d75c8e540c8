/*
 * Public contract of the protection plugin, reached at runtime through AxoProtectionBlockProvider,
 * which looks it up in Bukkit's service registry. Region lookups hand out ProtectionRegionSnapshot
 * records. Their constructor copies every collection into an immutable one, so a held snapshot is
 * a fixed picture of the region. Permission queries answer with ProtectionCheckResult. Every
 * region change answers with ProtectionMutationResult, whose failure factory leaves the region
 * null. Most mutators take the acting Player as the last argument.
 */
package org.bralevan.axoprotectionblock.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface AxoProtectionBlockApi {
    String version();

    boolean enabled();

    /**
     * Gives at most one region for the location; when a caller needs every region at that
     * location, regionsAt returns them as a list.
     */
    Optional<ProtectionRegionSnapshot> regionAt(Location location);

    List<ProtectionRegionSnapshot> regionsAt(Location location);

    Optional<ProtectionRegionSnapshot> regionByProtector(Block protectorBlock);

    Optional<ProtectionRegionSnapshot> regionById(UUID regionId);

    Optional<ProtectionRegionSnapshot> findRegion(String target);

    List<ProtectionRegionSnapshot> allRegions();

    List<ProtectionRegionSnapshot> regionsByOwner(UUID ownerUuid);

    List<ProtectionRegionSnapshot> regionsAccessibleBy(UUID playerUuid);

    int countOwnedRegions(UUID ownerUuid);

    boolean isProtected(Location location);

    boolean isProtectorBlock(Block block);

    boolean contains(UUID regionId, Location location);

    /**
     * check returns the full ProtectionCheckResult, with message key, reason, and matched and
     * blocking regions, while can returns only a boolean. The overloads without a Player take just
     * a location and a flag.
     */
    ProtectionCheckResult check(Player player, Location location, ProtectionFlag flag);

    ProtectionCheckResult check(Location location, ProtectionFlag flag);

    boolean can(Player player, Location location, ProtectionFlag flag);

    boolean can(Location location, ProtectionFlag flag);

    ProtectionCheckResult checkEntry(Player player, Location from, Location to);

    ProtectionCheckResult checkCombatEntry(Player player, Location from, Location to);

    ProtectionCheckResult checkPvp(Player attacker, Entity target, Player victim);

    /**
     * The String overload carries only a block type id. The ProtectionCreateRequest overload also
     * carries radii, material, name and nine enforcement switches. All nine switches are true when
     * the request is built through ProtectionCreateRequest.defaults, blockType or radii.
     */
    ProtectionMutationResult createProtection(Player player, Block block, String blockTypeId);

    ProtectionMutationResult createProtection(Player player, Block block, ProtectionCreateRequest request);

    /**
     * The chunks are chunk coordinates: block coordinates divided by 16 with floor, as
     * ProtectionChunkSnapshot.fromBlock computes them.
     */
    ProtectionMutationResult createChunkProtection(Player player, Block block, Collection<ProtectionChunkSnapshot> chunks,
                                                   Material material, String blockTypeId);

    /**
     * Unlike most mutators, the actor here comes before the trailing boolean.
     */
    ProtectionMutationResult removeRegion(UUID regionId, Player actor, boolean dropProtectionBlock);

    ProtectionMutationResult resizeRegion(UUID regionId, int xRadius, int yRadius, int zRadius, Player actor);

    ProtectionMutationResult setRegionActive(UUID regionId, boolean active, Player actor);

    ProtectionMutationResult setRegionName(UUID regionId, String name, Player actor);

    ProtectionMutationResult transferRegion(UUID regionId, UUID newOwnerUuid, String newOwnerName, Player actor);

    ProtectionMutationResult setHome(UUID regionId, Location location, Player actor);

    ProtectionMutationResult clearHome(UUID regionId, Player actor);

    ProtectionMutationResult setProtectionBlockMaterial(UUID regionId, Material material, boolean spawnStoredProtectionBlock, Player actor);

    ProtectionMutationResult setProtectionBlockHidden(UUID regionId, boolean hidden, Player actor);

    ProtectionMutationResult setFlightEnabled(UUID regionId, boolean enabled, Player actor);

    ProtectionMutationResult setRegionMessage(UUID regionId, RegionMessageType type, String message, Player actor);

    ProtectionMutationResult setRegionMessageEnabled(UUID regionId, RegionMessageType type, boolean enabled, Player actor);

    ProtectionMutationResult setFlag(UUID regionId, ProtectionFlag flag, boolean value, Player actor);

    ProtectionMutationResult setPublicPermission(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setPublicFlight(UUID regionId, boolean allowed, Player actor);

    ProtectionMutationResult setMemberPermission(UUID regionId, UUID memberUuid, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setMemberFlight(UUID regionId, UUID memberUuid, boolean allowed, Player actor);

    ProtectionMutationResult setDefaultMemberPermission(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor);

    ProtectionMutationResult setDefaultMemberFlight(UUID regionId, boolean allowed, Player actor);

    ProtectionMutationResult addMember(UUID regionId, UUID playerUuid, String playerName, Player actor);

    ProtectionMutationResult removeMember(UUID regionId, UUID playerUuid, Player actor);

    ProtectionMutationResult addCoOwner(UUID regionId, UUID playerUuid, String playerName, Player actor);

    ProtectionMutationResult removeCoOwner(UUID regionId, UUID playerUuid, Player actor);

    ProtectionMutationResult banPlayer(UUID regionId, UUID playerUuid, String playerName, Player actor);

    ProtectionMutationResult unbanPlayer(UUID regionId, UUID playerUuid, Player actor);

    ProtectionMutationResult unlockFlagUpgrade(UUID regionId, ProtectionFlag flag, Player actor);

    /**
     * replaceClaimedChunks takes the whole new chunk collection, while addClaimedChunk and
     * removeClaimedChunk take a single chunk. All three also take an anchor block and a protection
     * block material.
     */
    ProtectionMutationResult replaceClaimedChunks(UUID regionId, Collection<ProtectionChunkSnapshot> chunks, Block anchorBlock,
                                                  Material protectionBlockMaterial, Player actor);

    ProtectionMutationResult addClaimedChunk(UUID regionId, ProtectionChunkSnapshot chunk, Block anchorBlock,
                                             Material protectionBlockMaterial, Player actor);

    ProtectionMutationResult removeClaimedChunk(UUID regionId, ProtectionChunkSnapshot chunk, Block anchorBlock,
                                                Material protectionBlockMaterial, Player actor);

    boolean showRegionBorder(Player player, UUID regionId);

    boolean showCombatBorder(Player player, UUID regionId);

    /**
     * Many-region overload; it returns nothing, unlike the single-region form, which returns a
     * boolean.
     */
    void showCombatBorder(Player player, Collection<UUID> regionIds);

    boolean isInCombat(Player player);

    void tagCombat(Player attacker, Player victim);

    void clearCombat(Player player);

    /**
     * Block types come back as ProtectionBlockTypeSnapshot records, whose constructor makes the
     * flag map and world list immutable.
     */
    List<ProtectionBlockTypeSnapshot> protectionBlockTypes();

    Optional<ProtectionBlockTypeSnapshot> protectionBlockType(String id);

    /**
     * Callers must handle an empty Optional here; the amount overload returns a bare ItemStack and
     * offers no such signal.
     */
    Optional<ItemStack> createProtectionBlockItem(String typeId, String playerName);

    ItemStack createProtectionBlockItem(String typeId, int amount);

    boolean isProtectionBlockItem(ItemStack itemStack);

    /**
     * Each backup is a ProtectionBackupSnapshot holding the region id, the creation time, the
     * block count and the copied bounds.
     */
    List<ProtectionBackupSnapshot> backups(UUID regionId);

    void createBackup(CommandSender actor, UUID regionId, Runnable completion);

    void openMainMenu(Player player);

    void openProtectionListMenu(Player player, int page);

    void openProtectionManageMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openMembersMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openFlagsMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openLogsMenu(Player player, UUID regionId, boolean adminView, int returnPage);

    void openAdminMenu(Player player, int page, String viewMode);

    void openRecipeBrowser(Player player, int page);

    void openHomesMenu(Player player, int page);

    void openConfirmDelete(Player player, UUID regionId, boolean adminView, int returnPage);
}
