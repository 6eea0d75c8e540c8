/*
 * Exposes the plugin's public API by forwarding each call to the plugin's managers (regions,
 * flags, protection blocks, config, limits, logs, backups, combat tags, menus, border visuals).
 * Read methods copy live regions and block types into snapshot records, so callers do not receive
 * the internal objects. Most mutation methods follow one order: find the region, check the input,
 * fire a cancellable Bukkit event that carries a snapshot, apply the change, call saveAsync, write
 * a log entry, and return a ProtectionMutationResult with a code and a snapshot. Changes to blocks
 * in the world are queued through the scheduler adapter for the block's world and x/z column.
 * Adding and removing a chunk both end in replaceClaimedChunks, which checks that the chunks stay
 * connected and then rewrites or moves the protector block.
 */
package org.bralevan.axoprotectionblock.api.impl;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.api.AxoProtectionBlockApi;
import org.bralevan.axoprotectionblock.api.ProtectionBackupSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionBlockTypeSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionCheckResult;
import org.bralevan.axoprotectionblock.api.ProtectionChunkSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionCreateRequest;
import org.bralevan.axoprotectionblock.api.ProtectionFlagTarget;
import org.bralevan.axoprotectionblock.api.ProtectionLocationSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionMemberAction;
import org.bralevan.axoprotectionblock.api.ProtectionMutationResult;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionRegionUpdateType;
import org.bralevan.axoprotectionblock.api.RegionMessageType;
import org.bralevan.axoprotectionblock.api.event.ProtectionChunkChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionFlagChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionMemberChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionCreateEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionRemoveEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionUpdateEvent;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.region.ProtectionChunk;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no state besides the plugin reference, so each call reads the managers as they are at that
 * moment, and two calls can see different region sets.
 */
public final class AxoProtectionBlockApiImpl implements AxoProtectionBlockApi {

    /**
     * Gives access to every manager this facade uses; the constructor rejects null, so later calls
     * never check it.
     */
    private final AxoProtectionBlock plugin;

    public AxoProtectionBlockApiImpl(AxoProtectionBlock plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public String version() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean enabled() {
        return plugin.isEnabled();
    }

    @Override
    public Optional<ProtectionRegionSnapshot> regionAt(Location location) {
        // Returns the one region the region manager picks for the point, while regionsAt returns
        // every region the resolved query holds there.
        return plugin.regionManager().getRegionAt(location).map(ProtectionRegionSnapshot::from);
    }

    @Override
    public List<ProtectionRegionSnapshot> regionsAt(Location location) {
        // A location without a world cannot be resolved, so the method answers with an empty list
        // and does not query the manager.
        if (location == null || location.getWorld() == null) {
            return List.of();
        }
        // resolveAt collects the regions covering the point; each one is copied to a snapshot, and
        // Stream.toList gives the caller an unmodifiable list.
        return plugin.regionManager().resolveAt(location).regions().stream()
                .map(ProtectionRegionSnapshot::from)
                .toList();
    }

    @Override
    public Optional<ProtectionRegionSnapshot> regionByProtector(Block block) {
        if (block == null) {
            return Optional.empty();
        }
        return plugin.regionManager().getRegionByProtector(block).map(ProtectionRegionSnapshot::from);
    }

    @Override
    public Optional<ProtectionRegionSnapshot> regionById(UUID regionId) {
        // Goes through the private region helper, which gives empty for a null id before the
        // manager is asked.
        return region(regionId).map(ProtectionRegionSnapshot::from);
    }

    @Override
    public Optional<ProtectionRegionSnapshot> findRegion(String identifier) {
        return plugin.regionManager().findRegion(identifier).map(ProtectionRegionSnapshot::from);
    }

    @Override
    public List<ProtectionRegionSnapshot> allRegions() {
        return plugin.regionManager().getAllRegions().stream().map(ProtectionRegionSnapshot::from).toList();
    }

    @Override
    public List<ProtectionRegionSnapshot> regionsByOwner(UUID ownerUuid) {
        if (ownerUuid == null) {
            return List.of();
        }
        return plugin.regionManager().getRegionsByOwner(ownerUuid).stream().map(ProtectionRegionSnapshot::from).toList();
    }

    @Override
    public List<ProtectionRegionSnapshot> regionsAccessibleBy(UUID playerUuid) {
        if (playerUuid == null) {
            return List.of();
        }
        return plugin.regionManager().getRegionsAccessibleBy(playerUuid).stream()
                .map(ProtectionRegionSnapshot::from)
                .toList();
    }

    @Override
    public int countOwnedRegions(UUID ownerUuid) {
        // A null owner counts as owning zero regions and does not reach the manager.
        return ownerUuid == null ? 0 : plugin.regionManager().countOwnedRegions(ownerUuid);
    }

    @Override
    public boolean isProtected(Location location) {
        // Counts as protected when regionAt finds a region, so it uses the same single-region
        // choice as regionAt.
        return regionAt(location).isPresent();
    }

    @Override
    public boolean isProtectorBlock(Block block) {
        // The null check short-circuits, so the flag manager only ever receives a real block.
        return block != null && plugin.flagManager().isProtectorBlock(block);
    }

    @Override
    public boolean contains(UUID regionId, Location location) {
        // Containment needs a world name, so a location without a world is reported as outside
        // every region.
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Tests the location's block coordinates against the live region; an unknown or null
        // region id gives false through orElse.
        return region(regionId)
                .map(region -> region.contains(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ()))
                .orElse(false);
    }

    @Override
    public ProtectionCheckResult check(Player player, Location location, ProtectionFlag flag) {
        // A null flag gets the fixed "invalid-flag" denial and is never passed to the flag
        // manager.
        if (flag == null) {
            return invalidFlagResult();
        }
        return ProtectionCheckResult.from(plugin.flagManager().check(player, location, flag));
    }

    @Override
    public ProtectionCheckResult check(Location location, ProtectionFlag flag) {
        if (flag == null) {
            return invalidFlagResult();
        }
        return ProtectionCheckResult.from(plugin.flagManager().check(location, flag));
    }

    @Override
    public boolean can(Player player, Location location, ProtectionFlag flag) {
        // A null flag is treated as not allowed, so callers get false and no exception.
        return flag != null && plugin.flagManager().can(player, location, flag);
    }

    @Override
    public boolean can(Location location, ProtectionFlag flag) {
        return flag != null && plugin.flagManager().can(location, flag);
    }

    @Override
    public ProtectionCheckResult checkEntry(Player player, Location from, Location to) {
        // A null origin is passed on as a null query, so the flag manager sees a move with no
        // known source region.
        RegionQuery fromQuery = from == null ? null : plugin.regionManager().resolveAt(from);
        // A null destination becomes an empty RegionQuery instead of null, so the entry check
        // always receives a target query, one that holds no regions.
        RegionQuery toQuery = to == null ? RegionQuery.empty("", 0, 0, 0) : plugin.regionManager().resolveAt(to);
        return ProtectionCheckResult.from(plugin.flagManager().checkEntry(player, fromQuery, toQuery));
    }

    @Override
    public ProtectionCheckResult checkCombatEntry(Player player, Location from, Location to) {
        // The queries are prepared the same way as in checkEntry, but the combat-entry rules in
        // the flag manager judge them.
        RegionQuery fromQuery = from == null ? null : plugin.regionManager().resolveAt(from);
        RegionQuery toQuery = to == null ? RegionQuery.empty("", 0, 0, 0) : plugin.regionManager().resolveAt(to);
        return ProtectionCheckResult.from(plugin.flagManager().checkCombatEntry(player, fromQuery, toQuery));
    }

    @Override
    public ProtectionCheckResult checkPvp(Player attacker, Entity source, Player victim) {
        // Forwarded with no null checks; the flag manager handles missing attacker, source or
        // victim.
        return ProtectionCheckResult.from(plugin.flagManager().checkPvp(attacker, source, victim));
    }

    @Override
    public ProtectionMutationResult createProtection(Player owner, Block protectorBlock, String blockTypeId) {
        // Wraps the block type id in a request, which sends the call through the full
        // request-driven path below.
        return createProtection(owner, protectorBlock, ProtectionCreateRequest.blockType(blockTypeId));
    }

    @Override
    public ProtectionMutationResult createProtection(Player owner, Block protectorBlock, ProtectionCreateRequest request) {
        // Both values are needed for the world name, the limit check and the event, so either one
        // missing fails at once.
        if (owner == null || protectorBlock == null) {
            return failure("INVALID_INPUT", "Owner and protector block are required.");
        }
        // A null request is replaced by a defaults request, so the rest of the method reads every
        // option from one non-null object.
        ProtectionCreateRequest effectiveRequest = request == null ? ProtectionCreateRequest.defaults("", null, null, null, null, "") : request;
        String worldName = protectorBlock.getWorld().getName();
        // The world and limit checks only run when the request asks for them, so a request can
        // skip them on purpose.
        if (effectiveRequest.enforceWorldRestrictions() && plugin.configManager().isWorldDisabled(worldName)) {
            return failure("WORLD_DISABLED", "This world is disabled for protections.");
        }
        if (effectiveRequest.enforceRegionLimits() && !plugin.regionLimitManager().canCreateMoreRegions(owner)) {
            return failure("REGION_LIMIT_REACHED", "The owner cannot create more protections.");
        }

        // A blank block type id means a plain radius protection with no type. A non-blank id must
        // resolve to a loaded type, or the call fails with BLOCK_TYPE_NOT_FOUND below.
        ProtectionBlockType blockType = effectiveRequest.blockTypeId().isBlank()
                ? null
                : plugin.protectionBlockManager().findType(effectiveRequest.blockTypeId()).orElse(null);
        if (!effectiveRequest.blockTypeId().isBlank() && blockType == null) {
            return failure("BLOCK_TYPE_NOT_FOUND", "Protection block type not found.");
        }
        if (blockType != null) {
            // The permission check is made for the owner, not for any separate caller, and only
            // when the request enforces it.
            if (effectiveRequest.enforceBlockTypePermission() && !plugin.protectionBlockManager().canPlaceType(owner, blockType)) {
                return failure("NO_BLOCK_TYPE_PERMISSION", "The owner cannot place this protection block type.");
            }
            // A type blocks the world only when all three hold: the request enforces world rules,
            // the type asks to block placement, and the type lists this world as restricted.
            if (effectiveRequest.enforceWorldRestrictions()
                    && blockType.preventBlockPlaceInRestrictedWorld()
                    && blockType.isWorldRestricted(worldName)) {
                return failure("WORLD_RESTRICTED", "This protection block type is restricted in the target world.");
            }
        }

        // With a block type, all three radii come from the type and the request radii are ignored.
        // Without one, x falls back to the config default, y to -1 and z to the final x. Example:
        // a request with xRadius 10 and no other radii gives 10, -1, 10; with no radii at all and
        // a config default of 8 it gives 8, -1, 8.
        int xRadius = blockType == null
                ? effectiveRequest.xRadius() == null ? plugin.configManager().defaultRadius() : effectiveRequest.xRadius()
                : blockType.xRadius();
        int yRadius = blockType == null
                ? effectiveRequest.yRadius() == null ? -1 : effectiveRequest.yRadius()
                : blockType.yRadius();
        int zRadius = blockType == null
                ? effectiveRequest.zRadius() == null ? xRadius : effectiveRequest.zRadius()
                : blockType.zRadius();

        // The candidate exists but is not registered yet, so listeners of the create event see a
        // region that no other lookup can find.
        ProtectionRegion candidate = plugin.regionManager().createCandidate(owner, protectorBlock, xRadius, yRadius, zRadius);
        // A typed region takes its settings from the type; an untyped one only gets a material,
        // the request's or the configured default.
        if (blockType != null) {
            plugin.protectionBlockManager().applyTypeToRegion(candidate, blockType, protectorBlock);
        } else {
            candidate.setProtectionBlockMaterial(effectiveRequest.material() == null
                    ? plugin.configManager().protectionBlockMaterial()
                    : effectiveRequest.material());
        }
        // A blank name keeps whatever name createCandidate or the type gave the candidate.
        if (!effectiveRequest.name().isBlank()) {
            candidate.setName(effectiveRequest.name());
        }

        // The event fires before addRegion, so a cancelled creation leaves nothing registered,
        // placed, saved or logged.
        ProtectionRegionCreateEvent event = new ProtectionRegionCreateEvent(owner, protectorBlock, ProtectionRegionSnapshot.from(candidate), effectiveRequest);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Protection creation was cancelled by an event listener.");
        }
        // A false result from addRegion is reported as an overlap; nothing after this point runs
        // in that case.
        if (!plugin.regionManager().addRegion(candidate)) {
            return failure("REGION_OVERLAP", "The new protection overlaps an existing region.");
        }

        // The steps after registration each depend on their own request flag, so a caller can
        // register a region without touching the world, disk, logs, backups or webhook.
        if (effectiveRequest.placeProtectorBlock()) {
            if (blockType != null) {
                plugin.protectionBlockManager().placeProtectionBlock(protectorBlock, blockType, owner.getName());
            } else {
                // Passing false to setType skips physics updates when the plain protector block is
                // placed.
                protectorBlock.setType(candidate.getProtectionBlockMaterial(), false);
            }
        }
        if (effectiveRequest.save()) {
            plugin.regionManager().saveAsync();
        }
        // Definition events belong to a block type, so untyped protections never run them,
        // whatever the flag says.
        if (blockType != null && effectiveRequest.runDefinitionEvents()) {
            plugin.protectionBlockManager().executeRegionCreateEvents(owner, candidate, blockType);
        }
        if (effectiveRequest.writeLog()) {
            // Logs an amount of 1 because a radius protection has a single protector block.
            plugin.logManager().log(owner, candidate, ProtectionLogAction.REGION_CREATE, protectorBlock.getLocation(), candidate.getProtectionBlockMaterial(), 1, "API protection created");
        }
        if (effectiveRequest.createBackup()) {
            plugin.backupManager().createOnClaim(candidate);
        }
        if (effectiveRequest.sendWebhook()) {
            plugin.discordHook().regionCreated(owner.getName(), candidate);
        }
        return success("CREATED", candidate);
    }

    @Override
    public ProtectionMutationResult createChunkProtection(Player owner, Block protectorBlock, Collection<ProtectionChunkSnapshot> chunks, Material material, String name) {
        // Unlike createProtection, every check and side effect here is unconditional, since this
        // path has no request flags.
        if (owner == null || protectorBlock == null || chunks == null || chunks.isEmpty()) {
            return failure("INVALID_INPUT", "Owner, protector block and chunks are required.");
        }
        if (!plugin.configManager().chunkClaimsEnabled()) {
            return failure("CHUNK_CLAIMS_DISABLED", "Chunk claims are disabled.");
        }
        if (plugin.configManager().isWorldDisabled(protectorBlock.getWorld().getName())) {
            return failure("WORLD_DISABLED", "This world is disabled for protections.");
        }
        if (!plugin.regionLimitManager().canCreateMoreRegions(owner)) {
            return failure("REGION_LIMIT_REACHED", "The owner cannot create more protections.");
        }
        // Null entries are dropped and duplicates merge in the TreeSet, so a collection holding
        // only nulls ends up empty and fails below.
        Set<ProtectionChunk> internalChunks = internalChunks(chunks);
        if (internalChunks.isEmpty()) {
            return failure("INVALID_CHUNKS", "At least one valid chunk is required.");
        }
        // The chunk limit is checked against the deduplicated count, so repeating a chunk in the
        // input does not use up the limit.
        if (!canClaimMoreChunks(owner, internalChunks.size())) {
            return failure("CHUNK_LIMIT_REACHED", "The owner cannot claim more chunks.");
        }
        // An invalid or missing material is replaced by the configured claim block for this chunk
        // count, so the chunk count can pick the block.
        Material effectiveMaterial = validBlockMaterial(material) ? material : plugin.configManager().chunkClaimBlockMaterial(internalChunks.size());
        ProtectionRegion candidate = plugin.regionManager().createChunkClaimCandidate(owner, protectorBlock, internalChunks, effectiveMaterial);
        if (name != null && !name.isBlank()) {
            candidate.setName(name);
        }
        // Chunk claims have no caller request, so listeners get a request built here from fixed
        // radii, the chosen material and the name.
        ProtectionRegionCreateEvent createEvent = new ProtectionRegionCreateEvent(owner, protectorBlock, ProtectionRegionSnapshot.from(candidate), ProtectionCreateRequest.radii(0, -1, 0, effectiveMaterial).withName(name));
        Bukkit.getPluginManager().callEvent(createEvent);
        if (createEvent.isCancelled()) {
            return failure("EVENT_CANCELLED", "Chunk protection creation was cancelled by an event listener.");
        }
        if (!plugin.regionManager().addRegion(candidate)) {
            return failure("REGION_OVERLAP", "The new chunk protection overlaps an existing region.");
        }
        // The protector block is always placed here, using the candidate's material, without
        // physics updates.
        protectorBlock.setType(candidate.getProtectionBlockMaterial(), false);
        plugin.regionManager().saveAsync();
        // The logged amount is the number of claimed chunks, not 1 as for radius protections.
        plugin.logManager().log(owner, candidate, ProtectionLogAction.REGION_CREATE, protectorBlock.getLocation(), effectiveMaterial, internalChunks.size(), "API chunk protection created");
        plugin.backupManager().createOnClaim(candidate);
        plugin.discordHook().regionCreated(owner.getName(), candidate);
        return success("CREATED", candidate);
    }

    @Override
    public ProtectionMutationResult removeRegion(UUID regionId, Player actor, boolean returnProtectionBlock) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // Taken before anything changes, so the event and the final result describe the region as
        // it was before removal.
        ProtectionRegionSnapshot snapshot = ProtectionRegionSnapshot.from(region);
        ProtectionRegionRemoveEvent event = new ProtectionRegionRemoveEvent(actor, snapshot, returnProtectionBlock);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Region removal was cancelled by an event listener.");
        }
        // Block clearing, destroy events, the webhook and the log all run while the region is
        // still registered; the manager removes it last.
        removeProtectorBlock(actor, region, returnProtectionBlock);
        plugin.protectionBlockManager().executeRegionDestroyEvents(actor, region);
        plugin.discordHook().regionRemoved(actorName(actor), region);
        log(actor, region, ProtectionLogAction.REGION_REMOVE, "API protection removed");
        // A false result from the manager is reported as REGION_NOT_FOUND after the earlier steps
        // have already run.
        if (!plugin.regionManager().removeRegion(region)) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        plugin.regionManager().saveAsync();
        // Returns the snapshot taken before removal because the live region is no longer held by
        // the manager.
        return ProtectionMutationResult.success("REMOVED", snapshot);
    }

    @Override
    public ProtectionMutationResult resizeRegion(UUID regionId, int xRadius, int yRadius, int zRadius, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // Chunk claims are sized by their chunk set, so a radius resize is refused before any
        // event fires.
        if (region.isChunkClaim()) {
            return failure("CHUNK_REGION", "Chunk protections cannot be resized by radius.");
        }
        // Listeners get "XxYxZ" strings. The new value is normalised: negative x and z show as 0
        // and any negative y shows as -1, so resizeRegion(..., -5, -3, 8, ...) announces "0x-1x8".
        // The raw numbers are still what resizeRegion receives and what the log records.
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.SIZE,
                region.getXRadius() + "x" + region.getYRadius() + "x" + region.getZRadius(),
                Math.max(0, xRadius) + "x" + (yRadius < 0 ? -1 : yRadius) + "x" + Math.max(0, zRadius));
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Region resize was cancelled by an event listener.");
        }
        // A false result from the manager is reported as an overlap; the region keeps its old size
        // and nothing is saved.
        if (!plugin.regionManager().resizeRegion(region, xRadius, yRadius, zRadius)) {
            return failure("REGION_OVERLAP", "The new size overlaps another region.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.ADMIN_ACTION, "API resize: " + xRadius + "x" + yRadius + "x" + zRadius);
        return success("RESIZED", region);
    }

    @Override
    public ProtectionMutationResult setRegionActive(UUID regionId, boolean active, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // Previous and new values go to listeners as booleans.
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.ACTIVE, region.isActive(), active);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Region active change was cancelled by an event listener.");
        }
        // The manager can refuse activation when the region would overlap another one, and that
        // refusal is reported here.
        if (!plugin.regionManager().setRegionActive(region, active)) {
            return failure("REGION_OVERLAP", "The region cannot be activated because it overlaps another region.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.ADMIN_ACTION, "API active = " + active);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setRegionName(UUID regionId, String name, Player actor) {
        // The name is checked before the region lookup, so a blank name fails with INVALID_NAME
        // even for an unknown region id.
        if (name == null || name.isBlank()) {
            return failure("INVALID_NAME", "Region name cannot be blank.");
        }
        // Goes through updateRegion, which applies the rename without checking whether the name
        // actually changed.
        return updateRegion(regionId, actor, ProtectionRegionUpdateType.NAME, name, ProtectionRegion::getName,
                region -> region.setName(name), ProtectionLogAction.ADMIN_ACTION, "API rename: " + name);
    }

    @Override
    public ProtectionMutationResult transferRegion(UUID regionId, UUID newOwnerUuid, String newOwnerName, Player actor) {
        // The UUID is checked first, so a missing owner is reported ahead of a missing region.
        if (newOwnerUuid == null) {
            return failure("INVALID_OWNER", "New owner UUID is required.");
        }
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.OWNER, region.getOwnerUuid(), newOwnerUuid);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Region transfer was cancelled by an event listener.");
        }
        // The manager decides whether the owner changes; its refusal arrives after listeners have
        // already seen the transfer event.
        if (!plugin.regionManager().transferRegionOwner(region, newOwnerUuid, newOwnerName)) {
            return failure("NOT_CHANGED", "Region owner was not changed.");
        }
        plugin.regionManager().saveAsync();
        // normalizeName turns a null or blank new owner name into "Unknown" in the log text only.
        log(actor, region, ProtectionLogAction.OWNER_TRANSFER, "API owner transfer to " + normalizeName(newOwnerName));
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setHome(UUID regionId, Location location, Player actor) {
        // The world is checked before the lookup because RegionLocation.fromLocation needs it
        // inside the mutation.
        if (location == null || location.getWorld() == null) {
            return failure("INVALID_LOCATION", "Home location must have a world.");
        }
        // Both values reach listeners as ProtectionLocationSnapshot, so previous and new values
        // have the same type in the event.
        return updateRegion(regionId, actor, ProtectionRegionUpdateType.HOME,
                ProtectionLocationSnapshot.from(location),
                region -> ProtectionLocationSnapshot.from(region.getHomeLocation()),
                region -> region.setHomeLocation(RegionLocation.fromLocation(location)),
                ProtectionLogAction.ADMIN_ACTION, "API home updated");
    }

    @Override
    public ProtectionMutationResult clearHome(UUID regionId, Player actor) {
        // Clearing passes a null new value to the event and stores a null home on the region.
        return updateRegion(regionId, actor, ProtectionRegionUpdateType.HOME, null,
                region -> ProtectionLocationSnapshot.from(region.getHomeLocation()),
                region -> region.setHomeLocation(null),
                ProtectionLogAction.ADMIN_ACTION, "API home cleared");
    }

    @Override
    public ProtectionMutationResult setProtectionBlockMaterial(UUID regionId, Material material, boolean updateWorldBlock, Player actor) {
        // Only real, non-air block materials are accepted; this is checked before the region
        // lookup.
        if (!validBlockMaterial(material)) {
            return failure("INVALID_MATERIAL", "Material must be a non-air block.");
        }
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.PROTECTION_BLOCK_MATERIAL, region.getProtectionBlockMaterial(), material);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Material change was cancelled by an event listener.");
        }
        // updateWorldBlock lets the manager decide whether the placed block also changes; a false
        // result is reported as NOT_CHANGED.
        if (!plugin.regionManager().setProtectionBlockMaterial(region, material, updateWorldBlock)) {
            return failure("NOT_CHANGED", "Protection block material was not changed.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.ADMIN_ACTION, "API block material = " + material.name());
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setProtectionBlockHidden(UUID regionId, boolean hidden, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.PROTECTION_BLOCK_HIDDEN, region.isHidden(), hidden);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Hidden state change was cancelled by an event listener.");
        }
        // The protection block manager is passed in so that hiding or showing can update the
        // physical block.
        if (!plugin.regionManager().setProtectionBlockHidden(region, hidden, plugin.protectionBlockManager())) {
            return failure("NOT_CHANGED", "Protection block hidden state was not changed.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.ADMIN_ACTION, "API hidden = " + hidden);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setFlightEnabled(UUID regionId, boolean enabled, Player actor) {
        // The region-wide flight toggle reaches listeners as PUBLIC_FLIGHT and is logged as a flag
        // change; setPublicFlight below uses the FLIGHT type instead.
        return updateRegion(regionId, actor, ProtectionRegionUpdateType.PUBLIC_FLIGHT, enabled, ProtectionRegion::isFlightEnabled,
                region -> region.setFlightEnabled(enabled), ProtectionLogAction.FLAG_CHANGE, "API flight = " + enabled);
    }

    @Override
    public ProtectionMutationResult setRegionMessage(UUID regionId, RegionMessageType type, String message, Player actor) {
        if (type == null) {
            return failure("INVALID_MESSAGE_TYPE", "Message type is required.");
        }
        // ENTER picks the enter-message update type, getter and setter; any other message type is
        // handled as the leave message. The message is stored as given, null included.
        return updateRegion(regionId, actor,
                type == RegionMessageType.ENTER ? ProtectionRegionUpdateType.ENTER_MESSAGE : ProtectionRegionUpdateType.LEAVE_MESSAGE,
                message,
                region -> type == RegionMessageType.ENTER ? region.getEnterMessage() : region.getLeaveMessage(),
                region -> {
                    if (type == RegionMessageType.ENTER) {
                        region.setEnterMessage(message);
                    } else {
                        region.setLeaveMessage(message);
                    }
                },
                ProtectionLogAction.ADMIN_ACTION,
                "API " + type.name().toLowerCase(Locale.ROOT) + " message updated");
    }

    @Override
    public ProtectionMutationResult setRegionMessageEnabled(UUID regionId, RegionMessageType type, boolean enabled, Player actor) {
        if (type == null) {
            return failure("INVALID_MESSAGE_TYPE", "Message type is required.");
        }
        // Uses the same ENTER-or-else split as setRegionMessage, but for the enabled switches.
        return updateRegion(regionId, actor,
                type == RegionMessageType.ENTER ? ProtectionRegionUpdateType.ENTER_MESSAGE_ENABLED : ProtectionRegionUpdateType.LEAVE_MESSAGE_ENABLED,
                enabled,
                region -> type == RegionMessageType.ENTER ? region.isEnterMessageEnabled() : region.isLeaveMessageEnabled(),
                region -> {
                    if (type == RegionMessageType.ENTER) {
                        region.setEnterMessageEnabled(enabled);
                    } else {
                        region.setLeaveMessageEnabled(enabled);
                    }
                },
                ProtectionLogAction.ADMIN_ACTION,
                "API " + type.name().toLowerCase(Locale.ROOT) + " message enabled = " + enabled);
    }

    @Override
    public ProtectionMutationResult setFlag(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor) {
        // Here the region lookup comes before the flag check, so an unknown region is reported
        // before a null flag.
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (flag == null) {
            return failure("INVALID_FLAG", "Protection flag is required.");
        }
        // The previous value is the region's effective allow result for the flag, taken before the
        // change.
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.REGION, null, flag, region.isFlagAllowed(flag), allowed);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Flag change was cancelled by an event listener.");
        }
        // The flag is set without a change check, so setting the current value still saves, logs
        // and returns UPDATED.
        region.setFlag(flag, allowed);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.FLAG_CHANGE, "API flag " + flag.name() + " = " + allowed);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setFlagState(UUID regionId, ProtectionFlag flag, FlagState state, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (flag == null || state == null) {
            return failure("INVALID_FLAG", "Protection flag and state are required.");
        }
        // The event carries both the state change and the effective booleans. The new boolean is
        // the new state resolved against the flag's own default, and the previous one is the
        // region's current answer.
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.REGION, null, flag, region.flagState(flag), state,
                region.isFlagAllowed(flag), state.resolve(flag.defaultAllowed()));
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Flag change was cancelled by an event listener.");
        }
        region.setFlagState(flag, state);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.FLAG_CHANGE, "API flag " + flag.name() + " = " + state);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setPublicPermission(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // Only flags accepted by isPublicGuestPermissionFlag can be set for the public; any other
        // flag fails with INVALID_FLAG.
        if (flag == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return failure("INVALID_FLAG", "This flag is not available as a public permission.");
        }
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.PUBLIC, null, flag, region.isPublicGuestFlagAllowed(flag), allowed);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Public permission change was cancelled by an event listener.");
        }
        region.setPublicGuestFlag(flag, allowed);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API public permission " + flag.name() + " = " + allowed);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setPublicPermissionState(UUID regionId, ProtectionFlag flag, FlagState state, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (flag == null || state == null || !ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            return failure("INVALID_FLAG", "This flag is not available as a public permission.");
        }
        // The default used to resolve a public state is true only for ENTRY and false for every
        // other flag, so the event's new boolean follows that rule.
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.PUBLIC, null, flag, region.publicGuestFlagState(flag), state,
                region.isPublicGuestFlagAllowed(flag), state.resolve(flag == ProtectionFlag.ENTRY));
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Public permission change was cancelled by an event listener.");
        }
        region.setPublicGuestFlagState(flag, state);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API public permission " + flag.name() + " = " + state);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setPublicFlight(UUID regionId, boolean allowed, Player actor) {
        return updateRegion(regionId, actor, ProtectionRegionUpdateType.FLIGHT, allowed,
                ProtectionRegion::isPublicGuestFlightAllowed, region -> region.setPublicGuestFlightAllowed(allowed),
                ProtectionLogAction.GUEST_FLAG_CHANGE, "API public flight = " + allowed);
    }

    @Override
    public ProtectionMutationResult setMemberPermission(UUID regionId, UUID memberUuid, ProtectionFlag flag, boolean allowed, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // The member check runs before the flag check, so a non-member is reported even when the
        // flag is also invalid.
        if (memberUuid == null || !region.isMember(memberUuid)) {
            return failure("MEMBER_NOT_FOUND", "Member not found in this region.");
        }
        if (flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return failure("INVALID_FLAG", "This flag is not available as a member permission.");
        }
        // A member with no explicit value for the flag is treated as allowed when the event's
        // previous value is built.
        boolean previous = region.memberFlagValue(memberUuid, flag).orElse(true);
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.MEMBER, memberUuid, flag, previous, allowed);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Member permission change was cancelled by an event listener.");
        }
        // The region can report no change after the event has fired; that case returns NOT_CHANGED
        // and skips the save.
        if (!region.setMemberFlag(memberUuid, flag, allowed)) {
            return failure("NOT_CHANGED", "Member permission was not changed.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API member permission " + flag.name() + " = " + allowed);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setMemberPermissionState(UUID regionId, UUID memberUuid, ProtectionFlag flag, FlagState state, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (memberUuid == null || !region.isMember(memberUuid)) {
            return failure("MEMBER_NOT_FOUND", "Member not found in this region.");
        }
        if (flag == null || state == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return failure("INVALID_FLAG", "This flag is not available as a member permission.");
        }
        // The new effective value resolves the state against the region's default member value for
        // the flag, and that default counts as true when none is set.
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.MEMBER, memberUuid, flag, region.memberFlagState(memberUuid, flag), state,
                region.memberFlagValue(memberUuid, flag).orElse(true), state.resolve(region.defaultMemberFlagValue(flag).orElse(true)));
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Member permission change was cancelled by an event listener.");
        }
        if (!region.setMemberFlagState(memberUuid, flag, state)) {
            return failure("NOT_CHANGED", "Member permission was not changed.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API member permission " + flag.name() + " = " + state);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setMemberFlight(UUID regionId, UUID memberUuid, boolean allowed, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (memberUuid == null || !region.isMember(memberUuid)) {
            return failure("MEMBER_NOT_FOUND", "Member not found in this region.");
        }
        // A member with no explicit flight value shows as allowed in the event's previous value.
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.MEMBER_FLIGHT, region.memberFlightValue(memberUuid).orElse(true), allowed);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Member flight change was cancelled by an event listener.");
        }
        // The region reports whether the flight value changed; if it did not, nothing is saved or
        // logged.
        if (!region.setMemberFlightAllowed(memberUuid, allowed)) {
            return failure("NOT_CHANGED", "Member flight was not changed.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API member flight = " + allowed);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setDefaultMemberPermission(UUID regionId, ProtectionFlag flag, boolean allowed, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (flag == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return failure("INVALID_FLAG", "This flag is not available as a default member permission.");
        }
        // An unset default member value counts as allowed for the event's previous value.
        boolean previous = region.defaultMemberFlagValue(flag).orElse(true);
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.DEFAULT_MEMBER, null, flag, previous, allowed);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Default member permission change was cancelled by an event listener.");
        }
        // The default is written without a change check, so setting the same value still counts as
        // UPDATED.
        region.setDefaultMemberFlag(flag, allowed);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API default member permission " + flag.name() + " = " + allowed);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setDefaultMemberPermissionState(UUID regionId, ProtectionFlag flag, FlagState state, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (flag == null || state == null || !ProtectionFlag.isSecondaryPermissionFlag(flag)) {
            return failure("INVALID_FLAG", "This flag is not available as a default member permission.");
        }
        // Default member states resolve against true, the same fallback the previous value uses.
        ProtectionFlagChangeEvent event = flagEvent(actor, region, ProtectionFlagTarget.DEFAULT_MEMBER, null, flag, region.defaultMemberFlagState(flag), state,
                region.defaultMemberFlagValue(flag).orElse(true), state.resolve(true));
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Default member permission change was cancelled by an event listener.");
        }
        region.setDefaultMemberFlagState(flag, state);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.GUEST_FLAG_CHANGE, "API default member permission " + flag.name() + " = " + state);
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult setDefaultMemberFlight(UUID regionId, boolean allowed, Player actor) {
        // The previous value comes from the region's default member flight, taken as allowed when
        // it is unset.
        return updateRegion(regionId, actor, ProtectionRegionUpdateType.DEFAULT_MEMBER_FLIGHT, allowed,
                region -> region.defaultMemberFlightValue().orElse(true), region -> region.setDefaultMemberFlightAllowed(allowed),
                ProtectionLogAction.GUEST_FLAG_CHANGE, "API default member flight = " + allowed);
    }

    @Override
    public ProtectionMutationResult addMember(UUID regionId, UUID playerUuid, String playerName, Player actor) {
        // The region method returns whether the member was actually added; memberMutation turns
        // false into NOT_CHANGED.
        return memberMutation(regionId, playerUuid, playerName, actor, ProtectionMemberAction.MEMBER_ADD,
                region -> region.addMember(playerUuid, playerName), ProtectionLogAction.MEMBER_ADD);
    }

    @Override
    public ProtectionMutationResult removeMember(UUID regionId, UUID playerUuid, Player actor) {
        // Passes a blank name, because removal only needs the UUID; listeners get that blank name
        // in the event.
        return memberMutation(regionId, playerUuid, "", actor, ProtectionMemberAction.MEMBER_REMOVE,
                region -> region.removeMember(playerUuid), ProtectionLogAction.MEMBER_REMOVE);
    }

    @Override
    public ProtectionMutationResult addCoOwner(UUID regionId, UUID playerUuid, String playerName, Player actor) {
        return memberMutation(regionId, playerUuid, playerName, actor, ProtectionMemberAction.CO_OWNER_ADD,
                region -> region.addCoOwner(playerUuid, playerName), ProtectionLogAction.OWNER_ADD);
    }

    @Override
    public ProtectionMutationResult removeCoOwner(UUID regionId, UUID playerUuid, Player actor) {
        return memberMutation(regionId, playerUuid, "", actor, ProtectionMemberAction.CO_OWNER_REMOVE,
                region -> region.removeCoOwner(playerUuid), ProtectionLogAction.OWNER_REMOVE);
    }

    @Override
    public ProtectionMutationResult banPlayer(UUID regionId, UUID playerUuid, String playerName, Player actor) {
        // Bans and unbans have no log action of their own and are logged as ADMIN_ACTION.
        return memberMutation(regionId, playerUuid, playerName, actor, ProtectionMemberAction.BAN_ADD,
                region -> region.addBan(playerUuid, playerName), ProtectionLogAction.ADMIN_ACTION);
    }

    @Override
    public ProtectionMutationResult unbanPlayer(UUID regionId, UUID playerUuid, Player actor) {
        return memberMutation(regionId, playerUuid, "", actor, ProtectionMemberAction.BAN_REMOVE,
                region -> region.removeBan(playerUuid), ProtectionLogAction.ADMIN_ACTION);
    }

    @Override
    public ProtectionMutationResult unlockFlagUpgrade(UUID regionId, ProtectionFlag flag, Player actor) {
        // The flag is checked before the lookup here, unlike setFlag.
        if (flag == null) {
            return failure("INVALID_FLAG", "Protection flag is required.");
        }
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // Unlocking is one-way, so the event's new value is always true.
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, ProtectionRegionUpdateType.FLAG_UPGRADE, region.isFlagUpgradeUnlocked(flag), true);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Flag upgrade unlock was cancelled by an event listener.");
        }
        // A false result from the region means the upgrade was already unlocked; listeners have
        // still seen the event.
        if (!region.unlockFlagUpgrade(flag)) {
            return failure("NOT_CHANGED", "Flag upgrade was already unlocked.");
        }
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.FLAG_CHANGE, "API flag upgrade unlocked: " + flag.name());
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult replaceClaimedChunks(UUID regionId, Collection<ProtectionChunkSnapshot> chunks, Block protectorBlock, Material material, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (!region.isChunkClaim()) {
            return failure("NOT_CHUNK_REGION", "Region is not a chunk protection.");
        }
        // A null or all-null collection becomes an empty set and is rejected with INVALID_CHUNKS.
        Set<ProtectionChunk> internalChunks = internalChunks(chunks);
        if (internalChunks.isEmpty()) {
            return failure("INVALID_CHUNKS", "At least one valid chunk is required.");
        }
        // The chunks must form one connected group under ProtectionChunk.touches, or the claim is
        // refused before listeners are told.
        if (!isConnected(internalChunks)) {
            return failure("CHUNKS_NOT_CONNECTED", "Chunk protections must remain connected.");
        }
        Set<ProtectionChunkSnapshot> previous = ProtectionRegionSnapshot.from(region).claimedChunks();
        // Put in a TreeSet so listeners get the new chunks in sorted order, which needs
        // ProtectionChunkSnapshot to be Comparable.
        Set<ProtectionChunkSnapshot> next = internalChunks.stream().map(ProtectionChunkSnapshot::from).collect(Collectors.toCollection(TreeSet::new));
        ProtectionChunkChangeEvent event = new ProtectionChunkChangeEvent(actor, ProtectionRegionSnapshot.from(region), previous, next);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Chunk change was cancelled by an event listener.");
        }
        // Saved before updateChunkClaim, which is given the new protector coordinates and
        // material, so the old block can still be found and cleared afterwards.
        BlockRef oldBlock = BlockRef.from(region);
        // A null protector block keeps the region's current protector position.
        BlockRef newBlock = blockRef(protectorBlock, region);
        Material previousMaterial = region.getProtectionBlockMaterial();
        // When no valid material is given, the configured claim block for the new chunk count is
        // used.
        Material effectiveMaterial = validBlockMaterial(material) ? material : plugin.configManager().chunkClaimBlockMaterial(internalChunks.size());
        // The world blocks are only changed after the manager accepts the new chunk set; a refusal
        // is reported as an overlap.
        if (!plugin.regionManager().updateChunkClaim(region, internalChunks, newBlock.worldName(), newBlock.x(), newBlock.y(), newBlock.z(), effectiveMaterial)) {
            return failure("REGION_OVERLAP", "The chunk set overlaps another region.");
        }
        updateClaimBlock(oldBlock, previousMaterial, newBlock, effectiveMaterial);
        plugin.regionManager().saveAsync();
        log(actor, region, ProtectionLogAction.ADMIN_ACTION, "API chunks replaced: " + internalChunks.size());
        return success("UPDATED", region);
    }

    @Override
    public ProtectionMutationResult addClaimedChunk(UUID regionId, ProtectionChunkSnapshot chunk, Block protectorBlock, Material material, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (!region.isChunkClaim()) {
            return failure("NOT_CHUNK_REGION", "Region is not a chunk protection.");
        }
        if (chunk == null) {
            return failure("INVALID_CHUNK", "Chunk is required.");
        }
        // A chunk that is already claimed is refused early, so listeners never see an event that
        // changes nothing.
        if (region.hasClaimedChunk(chunk.x(), chunk.z())) {
            return failure("NOT_CHANGED", "Chunk is already claimed by this region.");
        }
        // The limit is checked for the acting player, one extra chunk at a time, and skipped when
        // no actor is given.
        if (actor != null && !canClaimMoreChunks(actor, 1)) {
            return failure("CHUNK_LIMIT_REACHED", "The owner cannot claim more chunks.");
        }
        // Builds the full new set and hands it to replaceClaimedChunks, which looks up the region
        // again and runs the connectivity and overlap checks. A chunk that touches none of the
        // claim fails there with CHUNKS_NOT_CONNECTED.
        Set<ProtectionChunkSnapshot> chunks = new TreeSet<>(ProtectionRegionSnapshot.from(region).claimedChunks());
        chunks.add(chunk);
        return replaceClaimedChunks(regionId, chunks, protectorBlock, material, actor);
    }

    @Override
    public ProtectionMutationResult removeClaimedChunk(UUID regionId, ProtectionChunkSnapshot chunk, Block protectorBlock, Material material, Player actor) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        if (!region.isChunkClaim()) {
            return failure("NOT_CHUNK_REGION", "Region is not a chunk protection.");
        }
        if (chunk == null) {
            return failure("INVALID_CHUNK", "Chunk is required.");
        }
        Set<ProtectionChunkSnapshot> chunks = new TreeSet<>(ProtectionRegionSnapshot.from(region).claimedChunks());
        // The removal itself tells whether the chunk was claimed; if it was not, nothing else
        // runs.
        if (!chunks.remove(chunk)) {
            return failure("NOT_CHANGED", "Chunk is not claimed by this region.");
        }
        // Removing the last chunk deletes the whole region, without returning an item, since chunk
        // claims never return one.
        if (chunks.isEmpty()) {
            return removeRegion(regionId, actor, false);
        }
        // A chunk that was the only link between other chunks leaves a split set, and
        // replaceClaimedChunks refuses that as not connected.
        return replaceClaimedChunks(regionId, chunks, protectorBlock, material, actor);
    }

    @Override
    public boolean showRegionBorder(Player player, UUID regionId) {
        ProtectionRegion region = region(regionId).orElse(null);
        // The visualizer is only called for a real player and a known region, and its own result
        // is returned.
        return player != null && region != null && plugin.regionVisualizer().show(player, region);
    }

    @Override
    public boolean showCombatBorder(Player player, UUID regionId) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (player == null || region == null) {
            return false;
        }
        // Returns true once the border request is handed to the visualizer; the visualizer gives
        // no result here.
        plugin.regionVisualizer().showCombatBorder(player, List.of(region));
        return true;
    }

    @Override
    public void showCombatBorder(Player player, Collection<UUID> regionIds) {
        if (player == null || regionIds == null || regionIds.isEmpty()) {
            return;
        }
        // Null or unknown ids are dropped by the region helper and flatMap, so the visualizer may
        // get fewer regions than ids, or none.
        List<ProtectionRegion> regions = regionIds.stream()
                .map(this::region)
                .flatMap(Optional::stream)
                .toList();
        plugin.regionVisualizer().showCombatBorder(player, regions);
    }

    @Override
    public boolean isInCombat(Player player) {
        return player != null && plugin.combatTagManager().isTagged(player);
    }

    @Override
    public void tagCombat(Player first, Player second) {
        // Both players are needed to tag combat, so a missing one makes the call do nothing.
        if (first == null || second == null) {
            return;
        }
        plugin.combatTagManager().tag(first, second);
    }

    @Override
    public void clearCombat(Player player) {
        if (player != null) {
            plugin.combatTagManager().clear(player);
        }
    }

    @Override
    public List<ProtectionBlockTypeSnapshot> protectionBlockTypes() {
        return plugin.protectionBlockManager().loadedTypes().stream().map(ProtectionBlockTypeSnapshot::from).toList();
    }

    @Override
    public Optional<ProtectionBlockTypeSnapshot> protectionBlockType(String key) {
        return plugin.protectionBlockManager().findType(key).map(ProtectionBlockTypeSnapshot::from);
    }

    @Override
    public Optional<ItemStack> createProtectionBlockItem(String ownerName, String blockTypeKey) {
        // Empty when the key matches no loaded type; otherwise the manager builds the item for
        // that type.
        return plugin.protectionBlockManager().findType(blockTypeKey)
                .map(type -> plugin.protectionBlockManager().createProtectionBlock(ownerName, type));
    }

    @Override
    public ItemStack createProtectionBlockItem(String ownerName, int radius) {
        // Radius-based item with no block type; the manager takes the radius as given.
        return plugin.protectionBlockManager().createProtectionBlock(ownerName, radius);
    }

    @Override
    public boolean isProtectionBlockItem(ItemStack itemStack) {
        return plugin.protectionBlockManager().isProtectionItem(itemStack);
    }

    @Override
    public List<ProtectionBackupSnapshot> backups(UUID regionId) {
        // With backups turned off, callers get an empty list and the backup manager is not read.
        if (regionId == null || !plugin.backupManager().enabled()) {
            return List.of();
        }
        return plugin.backupManager().listMetadata(regionId).stream().map(ProtectionBackupSnapshot::from).toList();
    }

    @Override
    public void createBackup(CommandSender sender, UUID regionId, Runnable afterCompletion) {
        // For an unknown region the callback still runs, so a caller waiting on it gets its signal
        // even though no backup is made.
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            if (afterCompletion != null) {
                afterCompletion.run();
            }
            return;
        }
        plugin.backupManager().createManualBackup(sender, region, afterCompletion);
    }

    @Override
    public void openMainMenu(Player player) {
        if (player != null) {
            plugin.menuManager().openMainMenu(player);
        }
    }

    @Override
    public void openProtectionListMenu(Player player, int page) {
        if (player != null) {
            // Negative pages are raised to 0 before the menu manager is called; every paged menu
            // opener below does the same.
            plugin.menuManager().openProtectionListMenu(player, Math.max(0, page));
        }
    }

    @Override
    public void openProtectionManageMenu(Player player, UUID regionId, boolean adminView, int page) {
        if (player != null && regionId != null) {
            // Only null is rejected here; whether the region id exists is left to the menu
            // manager.
            plugin.menuManager().openProtectionManageMenu(player, regionId, adminView, Math.max(0, page));
        }
    }

    @Override
    public void openMembersMenu(Player player, UUID regionId, boolean adminView, int page) {
        if (player != null && regionId != null) {
            plugin.menuManager().openMembersMenu(player, regionId, adminView, Math.max(0, page));
        }
    }

    @Override
    public void openFlagsMenu(Player player, UUID regionId, boolean adminView, int page) {
        if (player != null && regionId != null) {
            plugin.menuManager().openFlagsMenu(player, regionId, adminView, Math.max(0, page));
        }
    }

    @Override
    public void openLogsMenu(Player player, UUID regionId, boolean adminView, int page) {
        if (player != null && regionId != null) {
            plugin.menuManager().openLogsMenu(player, regionId, adminView, Math.max(0, page));
        }
    }

    @Override
    public void openAdminMenu(Player player, int page, String ownerFilter) {
        if (player != null) {
            plugin.menuManager().openAdminMenu(player, Math.max(0, page), ownerFilter);
        }
    }

    @Override
    public void openRecipeBrowser(Player player, int page) {
        if (player != null) {
            plugin.menuManager().openRecipeBrowser(player, Math.max(0, page));
        }
    }

    @Override
    public void openHomesMenu(Player player, int page) {
        if (player != null) {
            plugin.menuManager().openHomesMenu(player, Math.max(0, page));
        }
    }

    @Override
    public void openConfirmDelete(Player player, UUID regionId, boolean adminView, int page) {
        if (player != null && regionId != null) {
            plugin.menuManager().openConfirmDelete(player, regionId, adminView, Math.max(0, page));
        }
    }

    private Optional<ProtectionRegion> region(UUID regionId) {
        // Every region lookup in this class goes through here, so a null id gives empty without a
        // call to the manager.
        return regionId == null ? Optional.empty() : plugin.regionManager().getRegionById(regionId);
    }

    /**
     * Shared path for simple field updates. The previous value is read before the event fires. The
     * mutation then runs with no change check, so a successful call always saves, logs and returns
     * UPDATED.
     */
    private ProtectionMutationResult updateRegion(UUID regionId, Player actor, ProtectionRegionUpdateType type, Object newValue,
                                                  Function<ProtectionRegion, Object> previousValue,
                                                  Consumer<ProtectionRegion> mutation,
                                                  ProtectionLogAction logAction, String details) {
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // Read before any change, so listeners see the true old value next to the proposed one.
        Object previous = previousValue.apply(region);
        ProtectionRegionUpdateEvent event = updateEvent(actor, region, type, previous, newValue);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Region update was cancelled by an event listener.");
        }
        mutation.accept(region);
        plugin.regionManager().saveAsync();
        log(actor, region, logAction, details);
        return success("UPDATED", region);
    }

    /**
     * Fires the event at once and hands it back; the caller checks isCancelled. The snapshot is
     * taken before the mutation, so it shows the old state.
     */
    private ProtectionRegionUpdateEvent updateEvent(Player actor, ProtectionRegion region, ProtectionRegionUpdateType type, Object previousValue, Object newValue) {
        ProtectionRegionUpdateEvent event = new ProtectionRegionUpdateEvent(actor, ProtectionRegionSnapshot.from(region), type, previousValue, newValue);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Boolean-only form, used by the setters that take allowed and not a FlagState.
     */
    private ProtectionFlagChangeEvent flagEvent(Player actor, ProtectionRegion region, ProtectionFlagTarget target, UUID targetPlayerUuid, ProtectionFlag flag, boolean previousAllowed, boolean newAllowed) {
        ProtectionFlagChangeEvent event = new ProtectionFlagChangeEvent(actor, ProtectionRegionSnapshot.from(region), target, targetPlayerUuid, flag, previousAllowed, newAllowed);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * State form: listeners get both the FlagState change and the effective booleans it resolves
     * to.
     */
    private ProtectionFlagChangeEvent flagEvent(Player actor, ProtectionRegion region, ProtectionFlagTarget target, UUID targetPlayerUuid, ProtectionFlag flag,
                                                FlagState previousState, FlagState newState, boolean previousAllowed, boolean newAllowed) {
        ProtectionFlagChangeEvent event = new ProtectionFlagChangeEvent(actor, ProtectionRegionSnapshot.from(region), target, targetPlayerUuid, flag, previousState, newState, previousAllowed, newAllowed);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Shared path for member, co-owner and ban changes. The target UUID is checked first, then the
     * region. The event fires before the mutation, and the mutation's boolean result decides
     * between UPDATED and NOT_CHANGED.
     */
    private ProtectionMutationResult memberMutation(UUID regionId, UUID playerUuid, String playerName, Player actor,
                                                    ProtectionMemberAction action, RegionBooleanMutation mutation,
                                                    ProtectionLogAction logAction) {
        if (playerUuid == null) {
            return failure("INVALID_PLAYER", "Target UUID is required.");
        }
        ProtectionRegion region = region(regionId).orElse(null);
        if (region == null) {
            return failure("REGION_NOT_FOUND", "Region not found.");
        }
        // The given player name goes to listeners as-is, which is blank for the remove and unban
        // calls.
        ProtectionMemberChangeEvent event = new ProtectionMemberChangeEvent(actor, ProtectionRegionSnapshot.from(region), action, playerUuid, playerName);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return failure("EVENT_CANCELLED", "Member change was cancelled by an event listener.");
        }
        if (!mutation.apply(region)) {
            return failure("NOT_CHANGED", "Member change was not applied.");
        }
        plugin.regionManager().saveAsync();
        // The log text records the action name and the target UUID, not the player name.
        log(actor, region, logAction, "API " + action.name() + ": " + playerUuid);
        return success("UPDATED", region);
    }

    private void removeProtectorBlock(Player receiver, ProtectionRegion region, boolean returnItem) {
        // Queued on the scheduler for the protector's world and x/z column. The world is looked up
        // when the task runs, and if it is not loaded the task does nothing.
        plugin.schedulerAdapter().runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            // The block is cleared with the region's material passed along, so the manager can
            // match it against the placed block.
            plugin.protectionBlockManager().clearProtectionBlock(block, region.getProtectionBlockMaterial());
            // Whether the player is online is checked when the task runs. The item is then handed
            // out in a second task on the player's own scheduler context, because the inventory
            // belongs to the player, not the block.
            if (returnItem && receiver != null && receiver.isOnline()) {
                plugin.schedulerAdapter().runAtEntity(receiver, () -> returnProtectionItem(receiver, region));
            }
        });
    }

    private void returnProtectionItem(Player receiver, ProtectionRegion region) {
        // Chunk claims never return an item, and block types marked noDrop are skipped as well.
        if (region.isChunkClaim()) {
            return;
        }
        ProtectionBlockType blockType = plugin.protectionBlockManager().findType(region).orElse(null);
        if (blockType != null && blockType.behaviour().noDrop()) {
            return;
        }
        // The item is built from the region and its owner's name, so it can carry the region's
        // settings whoever receives it.
        ItemStack drop = plugin.protectionBlockManager().createProtectionBlock(region.getOwnerName(), region);
        // Bukkit's addItem returns the stacks that did not fit; these are dropped at the
        // receiver's location so nothing is lost.
        Map<Integer, ItemStack> leftovers = receiver.getInventory().addItem(drop);
        leftovers.values().forEach(leftover -> receiver.getWorld().dropItemNaturally(receiver.getLocation(), leftover));
    }

    private void updateClaimBlock(BlockRef oldBlock, Material previousMaterial, BlockRef newBlock, Material material) {
        // When the protector stays in place, only the new material is written; otherwise the old
        // block is cleared first and the new one is placed.
        if (oldBlock.sameBlock(newBlock)) {
            setBlock(newBlock, material);
            return;
        }
        clearBlock(oldBlock, previousMaterial);
        setBlock(newBlock, material);
    }

    private void clearBlock(BlockRef blockRef, Material previousMaterial) {
        // Runs on the block's scheduler context; a world that is not loaded by then is skipped.
        plugin.schedulerAdapter().runAtBlock(blockRef.worldName(), blockRef.x(), blockRef.z(), () -> {
            World world = Bukkit.getWorld(blockRef.worldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(blockRef.x(), blockRef.y(), blockRef.z());
            // The manager gets the material the region had before the update, because the region
            // already holds the new one.
            plugin.protectionBlockManager().clearProtectionBlock(block, previousMaterial);
        });
    }

    private void setBlock(BlockRef blockRef, Material material) {
        plugin.schedulerAdapter().runAtBlock(blockRef.worldName(), blockRef.x(), blockRef.z(), () -> {
            World world = Bukkit.getWorld(blockRef.worldName());
            if (world == null) {
                return;
            }
            // Placed with physics turned off, like the other protector placements in this class.
            world.getBlockAt(blockRef.x(), blockRef.y(), blockRef.z()).setType(material, false);
        });
    }

    private BlockRef blockRef(Block protectorBlock, ProtectionRegion fallback) {
        // A null protector block falls back to the region's current protector position.
        return protectorBlock == null ? BlockRef.from(fallback) : new BlockRef(protectorBlock.getWorld().getName(), protectorBlock.getX(), protectorBlock.getY(), protectorBlock.getZ());
    }

    private Set<ProtectionChunk> internalChunks(Collection<ProtectionChunkSnapshot> chunks) {
        // A null or empty input gives an immutable empty set, which callers treat as invalid.
        if (chunks == null || chunks.isEmpty()) {
            return Set.of();
        }
        // The TreeSet removes duplicate chunks and keeps a fixed order, which needs
        // ProtectionChunk to be Comparable.
        Set<ProtectionChunk> internalChunks = new TreeSet<>();
        chunks.stream().filter(Objects::nonNull).forEach(chunk -> internalChunks.add(chunk.toInternal()));
        return internalChunks;
    }

    // Breadth-first walk over touching chunks; connected when every chunk is reached.
    private boolean isConnected(Set<ProtectionChunk> chunks) {
        // Zero or one chunk counts as connected, so replaceClaimedChunks accepts a single chunk
        // without searching.
        if (chunks.size() <= 1) {
            return true;
        }
        // The search starts from the set's first element, the lowest in TreeSet order.
        ProtectionChunk first = chunks.iterator().next();
        Set<ProtectionChunk> visited = new HashSet<>();
        ArrayDeque<ProtectionChunk> queue = new ArrayDeque<>();
        queue.add(first);
        visited.add(first);
        while (!queue.isEmpty()) {
            ProtectionChunk current = queue.removeFirst();
            // Each chunk taken from the queue scans the whole set for unvisited neighbours, so the
            // work grows with the square of the chunk count.
            for (ProtectionChunk candidate : chunks) {
                if (!visited.contains(candidate) && current.touches(candidate)) {
                    visited.add(candidate);
                    queue.add(candidate);
                }
            }
        }
        // If any chunk was never reached, the set splits into separate groups. Example: if (5,5)
        // touches neither (0,0) nor (0,1), only 2 of the 3 chunks are visited and the result is
        // false.
        return visited.size() == chunks.size();
    }

    private boolean canClaimMoreChunks(Player player, int additionalChunks) {
        // The highest chunk limit granted by permission wins; without one, the configured default
        // is used.
        OptionalInt permissionLimit = PermissionUtil.highestChunkLimit(player);
        int limit = permissionLimit.orElseGet(plugin.configManager()::chunkClaimsDefaultLimit);
        // -1 means no limit, so the owned chunks are not even counted.
        if (limit == -1) {
            return true;
        }
        // Only the player's chunk claims count toward the limit; radius protections add nothing.
        int ownedChunks = plugin.regionManager().getRegionsByOwner(player.getUniqueId()).stream()
                .filter(ProtectionRegion::isChunkClaim)
                .mapToInt(ProtectionRegion::getClaimedChunkCount)
                .sum();
        // Negative requests count as zero extra chunks. Example: limit 10 with 8 chunks owned
        // allows adding 2 (8 + 2 = 10) but not 3 (8 + 3 = 11).
        return ownedChunks + Math.max(0, additionalChunks) <= limit;
    }

    private boolean validBlockMaterial(Material material) {
        // Accepts only non-null materials that are blocks and not any kind of air.
        return material != null && material.isBlock() && !material.isAir();
    }

    private void log(Player actor, ProtectionRegion region, ProtectionLogAction action, String details) {
        // The entry is placed at the actor's location, or at the region's protector when there is
        // no actor.
        Location location = actor == null ? regionLocation(region) : actor.getLocation();
        // If the protector's world is not loaded, no location can be built and the entry is
        // dropped without notice.
        if (location == null) {
            return;
        }
        // Player actions use the actor overload; calls without an actor are logged under the name
        // "API". Both record no material and an amount of 0.
        if (actor != null) {
            plugin.logManager().log(actor, region, action, location, null, 0, details);
        } else {
            plugin.logManager().log(null, "API", region, action, location, "", 0, details);
        }
    }

    private Location regionLocation(ProtectionRegion region) {
        World world = Bukkit.getWorld(region.getWorldName());
        // Needs the world to be loaded; otherwise it returns null, which makes log skip the entry.
        return world == null ? null : new Location(world, region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
    }

    private String actorName(Player actor) {
        // Webhook messages use "API" as the actor name when there is no actor.
        return actor == null ? "API" : actor.getName();
    }

    private String normalizeName(String name) {
        // Also trims surrounding spaces, so " Steve " is logged as "Steve".
        return name == null || name.isBlank() ? "Unknown" : name.trim();
    }

    private ProtectionMutationResult success(String code, ProtectionRegion region) {
        // The snapshot is taken after the mutation, so callers see the new state of the region.
        return ProtectionMutationResult.success(code, ProtectionRegionSnapshot.from(region));
    }

    private ProtectionMutationResult failure(String code, String message) {
        return ProtectionMutationResult.failure(code, message);
    }

    private ProtectionCheckResult invalidFlagResult() {
        // A denial with the reason "invalid-flag" and empty lists, returned by both check
        // overloads when the flag is null.
        return new ProtectionCheckResult(false, null, "", "invalid-flag", List.of(), List.of());
    }

    /**
     * A region change that returns whether it took effect; memberMutation uses the result to tell
     * UPDATED from NOT_CHANGED.
     */
    @FunctionalInterface
    private interface RegionBooleanMutation {
        boolean apply(ProtectionRegion region);
    }

    /**
     * World name and block coordinates of a protector, stored so the old position survives after
     * the region has moved.
     */
    private record BlockRef(String worldName, int x, int y, int z) {

        static BlockRef from(ProtectionRegion region) {
            // Reads the region's current protector, so it must be called before updateChunkClaim
            // to capture the old position.
            return new BlockRef(region.getWorldName(), region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
        }

        boolean sameBlock(BlockRef other) {
            // A null reference counts as a different block; otherwise the world name and all three
            // coordinates must match.
            return other != null
                    && worldName.equals(other.worldName)
                    && x == other.x
                    && y == other.y
                    && z == other.z;
        }
    }
}
