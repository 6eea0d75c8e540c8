/*
 * Manages land protection claimed by whole chunks, both through direct chunk commands and through
 * an interactive selection mode. `handleCommand` and the event entry points
 * (`handleStartBlockPlace`, `handleSelectionInteract`, the break handlers and `handleQuit`) feed
 * into a few flows. One creates a claim, one adds or merges adjacent chunks, one removes a chunk,
 * and one builds a per-player `ClaimDraft`. A draft is later confirmed, priced and charged through
 * `VaultHook`, or else cancelled or left to expire. The shared `drafts` map allows at most one
 * draft per player. Every confirmed change follows the same order: validate connectivity, limits
 * and overlap first, then update the region, then place or clear the protector block on the
 * scheduler, then save asynchronously, log and message the player.
 */
package org.bralevan.axoprotectionblock.chunk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.region.ProtectionChunk;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLimitManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.VaultHook;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each mutation checks chunk limits and adjacency before touching the region or the world, so a
 * rejected request leaves both unchanged.
 */
public final class ChunkClaimManager {
    /**
     * Distance in blocks from a chunk's center column that the safe-block ring search may reach.
     * With 7 the search covers a 15 by 15 square (center ±7), which stays inside the 16-block
     * chunk.
     */
    private static final int SAFE_SEARCH_RADIUS = 7;

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final RegionLimitManager regionLimitManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final SchedulerAdapter schedulerAdapter;
    private final DiscordHook discordHook;
    private final ProtectionLogManager logManager;
    private final ProtectionBackupManager backupManager;
    private final VaultHook vaultHook;
    /**
     * Persistent-data marker that tells the plugin's own selection tool apart from an ordinary
     * item of the same material.
     */
    private final NamespacedKey selectionToolKey;
    /**
     * Persistent-data marker on the "base block" item; placing an item with this tag always starts
     * a new claim draft.
     */
    private final NamespacedKey baseBlockKey;
    /**
     * One in-progress selection per player UUID. It is added with `putIfAbsent` and removed with
     * the two-argument `remove(key, draft)`, so a stale callback can never drop a newer draft that
     * replaced it.
     */
    private final ConcurrentMap<UUID, ClaimDraft> drafts = new ConcurrentHashMap<>();

    public ChunkClaimManager(JavaPlugin plugin,
                             ConfigManager configManager,
                             MessagesManager messagesManager,
                             RegionManager regionManager,
                             RegionLimitManager regionLimitManager,
                             ProtectionBlockManager protectionBlockManager,
                             SchedulerAdapter schedulerAdapter,
                             DiscordHook discordHook,
                             ProtectionLogManager logManager,
                             ProtectionBackupManager backupManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.regionLimitManager = regionLimitManager;
        this.protectionBlockManager = protectionBlockManager;
        this.schedulerAdapter = schedulerAdapter;
        this.discordHook = discordHook;
        this.logManager = logManager;
        this.backupManager = backupManager;
        // The Vault economy hook is created here rather than injected, and it is reloaded both at
        // construction and in `reload()`.
        this.vaultHook = new VaultHook(plugin);
        this.selectionToolKey = new NamespacedKey(plugin, "chunk_claim_selection_tool");
        this.baseBlockKey = new NamespacedKey(plugin, "chunk_claim_base_block");
        this.vaultHook.reload();
    }

    public boolean enabled() {
        return configManager.chunkClaimsEnabled();
    }

    public void reload() {
        vaultHook.reload();
    }

    /**
     * Cancels every open draft without returning placed blocks but still stripping selection
     * tools. It iterates a copy of the values because `cancelDraft` removes entries from `drafts`.
     */
    public void shutdown() {
        for (ClaimDraft draft : new ArrayList<>(drafts.values())) {
            cancelDraft(draft, false, true);
        }
    }

    /**
     * Routes the second argument of the chunk subcommand; `args[0]` is not read here. Each alias
     * group maps to one action, and anything unrecognised shows the usage message.
     */
    public void handleCommand(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            info(player);
            return;
        }

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "claim" -> claim(player);
            case "add" -> add(player);
            case "remove", "unclaim" -> {
                // `remove` is overloaded. While a draft is open it takes the player's current
                // chunk out of the selection; otherwise it unclaims the chunk. `unclaim` always
                // unclaims.
                if (hasDraft(player) && args[1].equalsIgnoreCase("remove")) {
                    removeCurrentSelection(player);
                } else {
                    remove(player);
                }
            }
            case "info" -> info(player);
            case "list" -> list(player);
            case "confirm", "accept", "comprar", "buy" -> confirmSelection(player);
            case "cancel", "cancelar" -> cancelSelection(player);
            case "calc", "calculate", "price", "precio" -> calculateSelection(player);
            case "view", "preview", "bordes", "border", "borders" -> viewSelection(player);
            case "block", "base", "bloque", "starter", "inicio" -> giveBaseBlockCommand(player);
            default -> messagesManager.send(player, "chunk-claim-usage");
        }
    }

    /**
     * Claims the chunk the player stands in. When interactive mode is set to start on command,
     * this either hands out the base block or opens a draft instead of claiming directly.
     */
    public void claim(Player player) {
        if (!canUse(player)) {
            return;
        }
        if (worldDisabled(player)) {
            return;
        }
        if (configManager.chunkClaimInteractiveEnabled() && configManager.chunkClaimInteractiveStartOnCommand()) {
            if (configManager.chunkClaimGiveBaseBlockOnClaimCommand()) {
                giveBaseBlockForClaim(player);
            } else {
                startSelectionFromCommand(player, false);
            }
            return;
        }

        // Occupancy is probed only at the chunk's center column at the player's current height
        // (see `regionAtChunk`).
        ProtectionChunk chunk = ProtectionChunk.fromLocation(player.getLocation());
        ProtectionRegion existing = regionAtChunk(player.getWorld(), chunk, player.getLocation().getBlockY()).orElse(null);
        if (existing != null) {
            if (existing.isChunkClaim() && existing.isOwner(player.getUniqueId())) {
                messagesManager.send(player, "chunk-claim-already-owned");
            } else {
                messagesManager.send(player, "region-overlap");
            }
            return;
        }

        // Standing next to one of the player's own chunk claims turns "claim" into "add". The
        // chunk joins or merges that claim rather than forming a separate region, so no
        // region-limit check applies on this path.
        List<ProtectionRegion> adjacentClaims = adjacentOwnedChunkClaims(player, chunk);
        if (!adjacentClaims.isEmpty()) {
            add(player, chunk, adjacentClaims);
            return;
        }

        int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
        int regionLimit = regionLimitManager.getPlayerRegionLimit(player);
        // The current count and limit are read before the check only so the refusal message can
        // show them; -1 means unlimited.
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            messagesManager.send(player, "region-limit-reached", placeholders(
                    "current", Integer.toString(currentRegions),
                    "limit", regionLimit == -1 ? messagesManager.plain(player, "region-limit-unlimited") : Integer.toString(regionLimit)
            ));
            return;
        }
        if (!canClaimMoreChunks(player, 1)) {
            sendChunkLimitReached(player);
            return;
        }

        // `material` is the configured protector material for a one-chunk claim. It can change as
        // the claim grows, because every update asks `chunkClaimBlockMaterial` with the new chunk
        // count.
        Set<ProtectionChunk> chunks = Set.of(chunk);
        Material material = configManager.chunkClaimBlockMaterial(1);
        // Returns empty if the chunk is unloaded or no spot within the search radius passes
        // `isSafeClaimBlock`.
        Block claimBlock = findSafeClaimBlock(player.getWorld(), chunks, chunk, player.getLocation()).orElse(null);
        if (claimBlock == null) {
            messagesManager.send(player, "chunk-claim-no-safe-location");
            return;
        }

        ProtectionRegion candidate = regionManager.createChunkClaimCandidate(player, claimBlock, chunks, material);
        // A false return from `addRegion` is treated as an overlap with another region.
        if (!regionManager.addRegion(candidate)) {
            messagesManager.send(player, "region-overlap");
            return;
        }

        // Places the protector block after the region is registered. With no old block, nothing is
        // cleared first.
        updateClaimBlock(null, null, ClaimBlockRef.from(claimBlock), material);
        regionManager.saveAsync();

        logManager.log(player, candidate, ProtectionLogAction.REGION_CREATE, claimBlock.getLocation(),
                material, 1, "Protección por chunk creada");
        backupManager.createOnClaim(candidate);
        discordHook.regionCreated(player.getName(), candidate);
        messagesManager.send(player, "chunk-claim-created", chunkPlaceholders(candidate, player));
    }

    /**
     * Adds the current chunk to an adjacent claim the player owns. In interactive command mode it
     * opens an expansion draft instead.
     */
    public void add(Player player) {
        if (!canUse(player)) {
            return;
        }
        if (worldDisabled(player)) {
            return;
        }
        if (configManager.chunkClaimInteractiveEnabled() && configManager.chunkClaimInteractiveStartOnCommand()) {
            startSelectionFromCommand(player, true);
            return;
        }
        ProtectionChunk chunk = ProtectionChunk.fromLocation(player.getLocation());
        ProtectionRegion existing = regionAtChunk(player.getWorld(), chunk, player.getLocation().getBlockY()).orElse(null);
        if (existing != null) {
            if (existing.isChunkClaim() && existing.isOwner(player.getUniqueId())) {
                messagesManager.send(player, "chunk-claim-already-owned");
            } else {
                messagesManager.send(player, "region-overlap");
            }
            return;
        }
        // The private overload rejects the request when no owned chunk claim touches this chunk.
        add(player, chunk, adjacentOwnedChunkClaims(player, chunk));
    }

    /**
     * Adds the player's current chunk to a specific claim chosen by id. It works for the owner or
     * an admin, but only if the chunk shares an edge with one of that claim's chunks.
     */
    public void addCurrentChunkToRegion(Player player, UUID regionId) {
        if (!canUse(player)) {
            return;
        }
        if (worldDisabled(player)) {
            return;
        }

        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null || !region.isChunkClaim()) {
            messagesManager.send(player, "chunk-claim-not-found");
            return;
        }
        if (!region.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(player, "not-owner");
            return;
        }

        ProtectionChunk chunk = ProtectionChunk.fromLocation(player.getLocation());
        ProtectionRegion existing = regionAtChunk(player.getWorld(), chunk, player.getLocation().getBlockY()).orElse(null);
        if (existing != null) {
            if (existing.getId().equals(regionId)) {
                messagesManager.send(player, "chunk-claim-already-owned");
            } else {
                messagesManager.send(player, "region-overlap");
            }
            return;
        }
        // `touches` decides adjacency. Connectivity of the whole set is rechecked in
        // `addToSingleRegion`.
        if (region.getClaimedChunks().stream().noneMatch(claimed -> claimed.touches(chunk))) {
            messagesManager.send(player, "chunk-claim-not-connected");
            return;
        }
        addToSingleRegion(player, chunk, region);
    }

    /**
     * Shared add path. One adjacent claim gets the chunk appended; two or more adjacent claims are
     * merged into the first one found through the new chunk.
     */
    private void add(Player player, ProtectionChunk chunk, List<ProtectionRegion> adjacentClaims) {
        if (adjacentClaims.isEmpty()) {
            messagesManager.send(player, "chunk-claim-not-connected");
            return;
        }
        if (!canClaimMoreChunks(player, 1)) {
            sendChunkLimitReached(player);
            return;
        }

        // The primary is whichever neighbour `adjacentOwnedChunkClaims` found first, checking
        // east, west, south and north in that order.
        ProtectionRegion region = adjacentClaims.getFirst();
        if (adjacentClaims.size() > 1) {
            mergeClaims(player, chunk, region, adjacentClaims);
            return;
        }

        addToSingleRegion(player, chunk, region);
    }

    /**
     * Merges several of the player's claims through a connecting chunk. The union of all their
     * chunks plus the new one becomes the primary's chunk set, and the primary keeps its protector
     * location.
     */
    private void mergeClaims(Player player, ProtectionChunk chunk, ProtectionRegion primary, List<ProtectionRegion> adjacentClaims) {
        // A `TreeSet` keeps the chunk set in `ProtectionChunk` natural order.
        Set<ProtectionChunk> chunks = new TreeSet<>(primary.getClaimedChunks());
        chunks.add(chunk);
        for (ProtectionRegion adjacentClaim : adjacentClaims) {
            chunks.addAll(adjacentClaim.getClaimedChunks());
        }
        if (!isConnected(chunks)) {
            messagesManager.send(player, "chunk-claim-not-connected");
            return;
        }

        ClaimBlockRef claimBlock = ClaimBlockRef.from(primary);
        Material previousMaterial = primary.getProtectionBlockMaterial();
        Material material = configManager.chunkClaimBlockMaterial(chunks.size());
        // `mergeChunkClaims` is given only the non-primary claims to absorb. An empty result means
        // the merge was refused, which is reported as an overlap.
        Optional<List<ProtectionRegion>> merged = regionManager.mergeChunkClaims(
                primary,
                adjacentClaims.stream().filter(region -> !region.getId().equals(primary.getId())).toList(),
                chunks,
                claimBlock.worldName(),
                claimBlock.x(),
                claimBlock.y(),
                claimBlock.z(),
                material
        );
        if (merged.isEmpty()) {
            messagesManager.send(player, "region-overlap");
            return;
        }

        // Each absorbed region's co-owners and members carry over to the primary, and its own
        // protector block is removed from the world. Clearing only happens if the block still has
        // that region's material.
        for (ProtectionRegion removed : merged.get()) {
            removed.getCoOwners().forEach(primary::addCoOwner);
            removed.getMembers().forEach(primary::addMember);
            clearClaimBlock(ClaimBlockRef.from(removed), removed.getProtectionBlockMaterial());
        }

        // Old and new refs are the same block here, so nothing is cleared; the protector is only
        // re-set to the material for the new chunk count.
        updateClaimBlock(claimBlock, previousMaterial, claimBlock, material);
        regionManager.saveAsync();
        logManager.log(player, primary, ProtectionLogAction.ADMIN_ACTION, player.getLocation(),
                material, 1, "Chunk añadido y reclamaciones fusionadas: " + chunk.asString());
        messagesManager.send(player, "chunk-claim-added", chunkPlaceholders(primary, player));
    }

    /**
     * Appends one chunk to an existing claim, keeping the protector where it is. The chunk limit
     * is checked again because `addCurrentChunkToRegion` reaches here directly.
     */
    private void addToSingleRegion(Player player, ProtectionChunk chunk, ProtectionRegion region) {
        if (!canClaimMoreChunks(player, 1)) {
            sendChunkLimitReached(player);
            return;
        }
        Set<ProtectionChunk> chunks = new TreeSet<>(region.getClaimedChunks());
        chunks.add(chunk);
        // For example, adding (2,0) to a claim {(0,0),(1,0)} stays connected. Adding (3,0) is
        // rejected because it only touches diagonally or not at all.
        if (!isConnected(chunks)) {
            messagesManager.send(player, "chunk-claim-not-connected");
            return;
        }

        ClaimBlockRef claimBlock = ClaimBlockRef.from(region);
        Material previousMaterial = region.getProtectionBlockMaterial();
        Material material = configManager.chunkClaimBlockMaterial(chunks.size());
        // The region is updated before the world block. If the update fails, the protector block
        // stays as it was.
        if (!regionManager.updateChunkClaim(region, chunks, claimBlock.worldName(), claimBlock.x(), claimBlock.y(), claimBlock.z(), material)) {
            messagesManager.send(player, "region-overlap");
            return;
        }
        updateClaimBlock(claimBlock, previousMaterial, claimBlock, material);
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(),
                material, 1, "Chunk añadido: " + chunk.asString());
        messagesManager.send(player, "chunk-claim-added", chunkPlaceholders(region, player));
    }

    /**
     * Removes the player's current chunk from the claim they stand in. It deletes the whole region
     * when that was the last chunk, and it refuses any removal that would split the claim in two.
     */
    public void remove(Player player) {
        if (!canUse(player)) {
            return;
        }

        ProtectionRegion region = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (region == null || !region.isChunkClaim()) {
            messagesManager.send(player, "chunk-claim-not-found");
            return;
        }
        if (!region.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(player, "not-owner");
            return;
        }

        ProtectionChunk chunk = ProtectionChunk.fromLocation(player.getLocation());
        Set<ProtectionChunk> chunks = new TreeSet<>(region.getClaimedChunks());
        if (!chunks.remove(chunk)) {
            messagesManager.send(player, "chunk-claim-not-found");
            return;
        }
        // Removing the only chunk deletes the whole region, protector block included, through
        // `removeRegion`.
        if (chunks.isEmpty()) {
            removeRegion(player, region, "Protección por chunks eliminada");
            messagesManager.send(player, "chunk-claim-removed-last");
            return;
        }
        // For example, removing (1,0) from {(0,0),(1,0),(2,0)} would leave two separate pieces, so
        // it is refused.
        if (!isConnected(chunks)) {
            messagesManager.send(player, "chunk-claim-remove-disconnect");
            return;
        }

        Material previousMaterial = region.getProtectionBlockMaterial();
        Material material = configManager.chunkClaimBlockMaterial(chunks.size());
        ClaimBlockRef oldBlock = ClaimBlockRef.from(region);
        ClaimBlockRef newBlock = oldBlock;
        // `floorDiv` maps block coordinates to chunk coordinates correctly for negatives. Block x
        // = -1 gives chunk -1, where plain division would give 0.
        ProtectionChunk protectorChunk = new ProtectionChunk(
                Math.floorDiv(region.getProtectorX(), 16),
                Math.floorDiv(region.getProtectorZ(), 16)
        );
        // If the removed chunk held the protector block, a new location is searched, starting from
        // the remaining chunk nearest (Manhattan distance) to the removed one.
        if (!chunks.contains(protectorChunk)) {
            Block relocatedBlock = findSafeClaimBlock(player.getWorld(), chunks, nearestChunk(chunks, chunk), player.getLocation()).orElse(null);
            if (relocatedBlock == null) {
                messagesManager.send(player, "chunk-claim-no-safe-location");
                return;
            }
            newBlock = ClaimBlockRef.from(relocatedBlock);
        }

        if (!regionManager.updateChunkClaim(region, chunks, newBlock.worldName(), newBlock.x(), newBlock.y(), newBlock.z(), material)) {
            messagesManager.send(player, "region-overlap");
            return;
        }
        // Clears the old protector only when it moved, then places the new one with the material
        // for the reduced chunk count.
        updateClaimBlock(oldBlock, previousMaterial, newBlock, material);
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(),
                material, 1, "Chunk eliminado: " + chunk.asString());
        messagesManager.send(player, "chunk-claim-removed", chunkPlaceholders(region, player));
    }

    /**
     * Removes the current chunk only after checking that the region the player stands in is the
     * one named by `regionId`. `remove` then repeats its own lookups.
     */
    public void removeCurrentChunkFromRegion(Player player, UUID regionId) {
        if (!canUse(player)) {
            return;
        }

        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null || !region.isChunkClaim()) {
            messagesManager.send(player, "chunk-claim-not-found");
            return;
        }

        ProtectionRegion current = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (current == null || !current.getId().equals(regionId)) {
            messagesManager.send(player, "chunk-claim-not-found");
            return;
        }
        remove(player);
    }

    /**
     * Shows details of the chunk claim at the player's location, or a not-found message for a
     * non-chunk region or none at all.
     */
    public void info(Player player) {
        if (!canUse(player)) {
            return;
        }
        ProtectionRegion region = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (region == null || !region.isChunkClaim()) {
            messagesManager.send(player, "chunk-claim-not-found");
            return;
        }
        messagesManager.send(player, "chunk-claim-info", chunkPlaceholders(region, player));
    }

    public void list(Player player) {
        if (!canUse(player)) {
            return;
        }

        List<ProtectionRegion> regions = regionManager.getRegionsByOwner(player.getUniqueId()).stream()
                .filter(ProtectionRegion::isChunkClaim)
                .toList();
        if (regions.isEmpty()) {
            messagesManager.send(player, "chunk-claim-list-empty");
            return;
        }

        // The header total adds chunk counts across all of the player's chunk claims, not just the
        // ones listed.
        int totalChunks = totalClaimedChunks(player.getUniqueId());
        messagesManager.send(player, "chunk-claim-list-header", placeholders(
                "current", Integer.toString(totalChunks),
                "limit", limitText(player)
        ));
        for (ProtectionRegion region : regions) {
            messagesManager.send(player, "chunk-claim-list-entry", chunkPlaceholders(region, player));
        }
    }

    /**
     * Command path for getting a base block. It requires interactive mode, unlike `claim`, which
     * gives one only when configured to.
     */
    private void giveBaseBlockCommand(Player player) {
        if (!canUse(player)) {
            return;
        }
        if (worldDisabled(player)) {
            return;
        }
        if (!configManager.chunkClaimInteractiveEnabled()) {
            messagesManager.send(player, "chunk-claim-base-block-disabled");
            return;
        }
        giveBaseBlockForClaim(player);
    }

    /**
     * At most one base block is handed out: `giveBaseBlock` returns false if any tagged base block
     * is already in the inventory.
     */
    private void giveBaseBlockForClaim(Player player) {
        if (hasDraft(player)) {
            messagesManager.send(player, "chunk-claim-selection-active");
            return;
        }
        boolean given = giveBaseBlock(player);
        messagesManager.send(player, given ? "chunk-claim-base-block-given" : "chunk-claim-base-block-already", placeholders(
                "material", configManager.chunkClaimBaseBlockMaterial().name()
        ));
    }

    /**
     * Decides whether a block placement should open a draft. A tagged base block always qualifies
     * when interactive mode is on. Any other block must meet every condition: placement-start
     * enabled, not a protection-block item, sneaking if required, and the placed type equal to the
     * one-chunk claim material.
     */
    public boolean shouldStartSelectionFromBlockPlace(BlockPlaceEvent event) {
        if (event == null || !enabled() || !configManager.chunkClaimInteractiveEnabled()) {
            return false;
        }
        if (isBaseBlock(event.getItemInHand())) {
            return true;
        }
        if (!configManager.chunkClaimInteractiveStartOnBlockPlace()) {
            return false;
        }
        if (protectionBlockManager.getProtectionBlockData(event.getItemInHand()).isPresent()) {
            return false;
        }
        if (configManager.chunkClaimInteractiveRequireSneakPlace() && !event.getPlayer().isSneaking()) {
            return false;
        }
        // Compares the placed block's type, not the item, against the material configured for a
        // one-chunk claim.
        return event.getBlockPlaced().getType() == configManager.chunkClaimBlockMaterial(1);
    }

    /**
     * Turns a qualifying placement into a CREATE draft, with the placed block as the future
     * protector. Every refusal cancels the event, so the block is not left in the world; on
     * success the placement stays.
     */
    public void handleStartBlockPlace(BlockPlaceEvent event) {
        if (!shouldStartSelectionFromBlockPlace(event)) {
            return;
        }

        Player player = event.getPlayer();
        boolean dynamicBaseBlock = isBaseBlock(event.getItemInHand());
        if (!canUse(player) || worldDisabled(player)) {
            event.setCancelled(true);
            return;
        }
        // An existing draft blocks a second one, and the placed block is undone by cancelling the
        // event.
        if (hasDraft(player)) {
            event.setCancelled(true);
            messagesManager.send(player, "chunk-claim-selection-active");
            return;
        }

        ProtectionChunk chunk = ProtectionChunk.fromBlock(event.getBlockPlaced());
        ProtectionRegion existing = regionAtChunk(player.getWorld(), chunk, event.getBlockPlaced().getY()).orElse(null);
        if (existing != null) {
            event.setCancelled(true);
            if (existing.isChunkClaim() && existing.isOwner(player.getUniqueId())) {
                messagesManager.send(player, "chunk-claim-already-owned");
            } else {
                messagesManager.send(player, "region-overlap");
            }
            return;
        }

        // Placing next to exactly one owned claim opens an expansion draft for that claim with the
        // placed chunk preselected. The placed block itself is cancelled. Errors from
        // `startExpansionDraft` are silenced here (`sendErrors` false).
        List<ProtectionRegion> adjacentClaims = adjacentOwnedChunkClaims(player, chunk);
        if (!adjacentClaims.isEmpty()) {
            event.setCancelled(true);
            if (adjacentClaims.size() > 1) {
                messagesManager.send(player, "chunk-claim-multiple-adjacent");
                return;
            }
            startExpansionDraft(player, adjacentClaims.getFirst(), chunk, false);
            return;
        }

        // `canCreateNewChunkClaim` sends its own refusal message.
        if (!canCreateNewChunkClaim(player)) {
            event.setCancelled(true);
            return;
        }

        Set<ProtectionChunk> selected = Set.of(chunk);
        ClaimBlockRef claimBlock = ClaimBlockRef.from(event.getBlockPlaced());
        ProtectionRegion candidate = regionManager.createChunkClaimCandidate(player, event.getBlockPlaced(), selected, event.getBlockPlaced().getType());
        // The candidate region is only probed for overlap, not registered. Registration happens
        // when the draft is confirmed.
        if (regionManager.hasOverlap(candidate)) {
            event.setCancelled(true);
            messagesManager.send(player, "region-overlap");
            return;
        }

        // The expiry is in wall-clock milliseconds; duration ticks × 50 ms per server tick. For
        // example, 6000 ticks gives 300 000 ms, or 5 minutes.
        ClaimDraft draft = ClaimDraft.create(
                player,
                player.getWorld().getName(),
                claimBlock,
                event.getBlockPlaced().getType(),
                true,
                dynamicBaseBlock,
                chunk,
                System.currentTimeMillis() + configManager.chunkClaimSelectionDurationTicks() * 50L
        );
        beginDraft(player, draft);
    }

    /**
     * Handles main-hand clicks with the selection tool while a draft is open: left-click removes
     * the clicked chunk, right-click toggles it. It returns true only when the event was consumed;
     * for other events it returns false and leaves the event untouched.
     */
    public boolean handleSelectionInteract(PlayerInteractEvent event) {
        if (event == null || event.getHand() != EquipmentSlot.HAND) {
            return false;
        }
        Player player = event.getPlayer();
        ClaimDraft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            return false;
        }
        if (!isSelectionTool(event.getItem())) {
            return false;
        }
        // Only block clicks count. Air clicks give no chunk to select.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return false;
        }

        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getWorld() == null) {
            return false;
        }

        // The event is cancelled before the expiry and world checks, so a consumed click never
        // breaks or uses the clicked block.
        event.setCancelled(true);
        if (isExpired(draft)) {
            cancelDraft(draft, true, true);
            messagesManager.send(player, "chunk-claim-selection-expired");
            return true;
        }
        // Clicks in a world other than the draft's are refused, with the world-disabled message.
        if (!clicked.getWorld().getName().equals(draft.worldName())) {
            messagesManager.send(player, "world-disabled");
            return true;
        }

        ProtectionChunk chunk = ProtectionChunk.fromBlock(clicked);
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            removeSelection(player, draft, chunk);
        } else {
            toggleSelection(player, draft, chunk);
        }
        return true;
    }

    /**
     * Stops anyone from breaking a block that was placed to start a still-open draft. The owner is
     * told to cancel the selection instead, and others get the generic refusal. The scan is linear
     * over all open drafts.
     */
    public boolean handleSelectionBlockBreak(BlockBreakEvent event) {
        if (event == null) {
            return false;
        }
        ClaimBlockRef block = ClaimBlockRef.from(event.getBlock());
        for (ClaimDraft draft : drafts.values()) {
            if (draft.placedBlock() && draft.claimBlock().sameBlock(block)) {
                event.setCancelled(true);
                Player player = event.getPlayer();
                if (draft.playerId().equals(player.getUniqueId())) {
                    messagesManager.send(player, "chunk-claim-selection-cancel-hint");
                } else {
                    messagesManager.send(player, "chunk-claim-block-break-cancelled");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A quitting player's draft is dropped, the placed block is cleared without being returned,
     * and selection tools are removed.
     */
    public void handleQuit(PlayerQuitEvent event) {
        if (event == null) {
            return;
        }
        ClaimDraft draft = drafts.get(event.getPlayer().getUniqueId());
        if (draft != null) {
            cancelDraft(draft, false, true);
        }
    }

    /**
     * Applies the configured break action to a chunk claim's protector block. REGENERATE and
     * CANCEL stop here. ADMIN_ONLY lets admins through to the normal checks, and REMOVE_PROTECTION
     * goes straight to them: the remove permission, then ownership. Only after both does the
     * region get deleted.
     */
    public void handleClaimBlockBreak(BlockBreakEvent event, ProtectionRegion region) {
        Player player = event.getPlayer();
        if (!enabled()) {
            event.setCancelled(true);
            messagesManager.send(player, "chunk-claim-disabled");
            return;
        }

        BreakAction action = BreakAction.from(configManager.chunkClaimBlockBreakAction());
        // REGENERATE lets the break happen without drops, then restores the region's material one
        // tick later at that block.
        if (action == BreakAction.REGENERATE) {
            event.setDropItems(false);
            Material material = region.getProtectionBlockMaterial();
            Block block = event.getBlock();
            schedulerAdapter.runDelayedAtBlock(block.getWorld(), block.getX(), block.getZ(), () -> block.setType(material, false), 1L);
            messagesManager.send(player, "chunk-claim-block-regenerated");
            return;
        }
        if (action == BreakAction.CANCEL) {
            event.setCancelled(true);
            messagesManager.send(player, "chunk-claim-block-break-cancelled");
            return;
        }
        if (action == BreakAction.ADMIN_ONLY && !PermissionUtil.hasAdmin(player)) {
            event.setCancelled(true);
            messagesManager.send(player, "chunk-claim-block-admin-only");
            return;
        }
        // Reached by REMOVE_PROTECTION and by admins under ADMIN_ONLY.
        if (!player.hasPermission("axoprotectionblock.remove") && !PermissionUtil.hasAdmin(player)) {
            event.setCancelled(true);
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!region.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            event.setCancelled(true);
            messagesManager.send(player, "not-owner");
            return;
        }

        // Drops are suppressed so removing the protection yields no block item.
        event.setDropItems(false);
        removeRegion(player, region, "Protección por chunks eliminada rompiendo el bloque principal");
        messagesManager.send(player, "region-removed");
    }

    /**
     * Chunk limit for a player: -1 (unlimited) for admins, otherwise the highest limit granted by
     * permission, otherwise the configured default.
     */
    public int playerChunkLimit(Player player) {
        if (PermissionUtil.hasAdmin(player)) {
            return -1;
        }
        OptionalInt permissionLimit = PermissionUtil.highestChunkLimit(player);
        return permissionLimit.orElseGet(configManager::chunkClaimsDefaultLimit);
    }

    /**
     * Sums chunk counts over every chunk-claim region the UUID owns; ordinary regions are ignored.
     */
    public int totalClaimedChunks(UUID ownerUuid) {
        return regionManager.getRegionsByOwner(ownerUuid).stream()
                .filter(ProtectionRegion::isChunkClaim)
                .mapToInt(ProtectionRegion::getClaimedChunkCount)
                .sum();
    }

    /**
     * Builds the message placeholders for a chunk claim. `chunks` and `chunk_count` are the same
     * value, and `chunk_list` shows at most 14 chunks followed by "+N".
     */
    public Map<String, String> chunkPlaceholders(ProtectionRegion region, Player player) {
        int chunks = region.getClaimedChunkCount();
        // A null player is treated as unlimited, so `limit` and `available` both show the
        // unlimited text.
        int limit = player == null ? -1 : playerChunkLimit(player);
        return placeholders(
                "region", region.getName(),
                "id", region.getShortId(),
                "full_id", region.getId().toString(),
                "owner", region.getOwnerName(),
                "world", region.getWorldName(),
                "x", Integer.toString(region.getProtectorX()),
                "y", Integer.toString(region.getProtectorY()),
                "z", Integer.toString(region.getProtectorZ()),
                "chunks", Integer.toString(chunks),
                "chunk_count", Integer.toString(chunks),
                "limit", limit == -1 ? messagesManager.plain(player, "region-limit-unlimited") : Integer.toString(limit),
                "available", limit == -1 ? messagesManager.plain(player, "region-limit-unlimited") : Integer.toString(Math.max(0, limit - totalClaimedChunks(region.getOwnerUuid()))),
                "chunk_list", formatChunks(region.getClaimedChunks(), 14),
                "material", region.getProtectionBlockMaterial().name()
        );
    }

    /**
     * Opens a draft from the player's current chunk. Inside an owned or administrable chunk claim
     * it expands that claim. Next to exactly one owned claim it expands that claim with this chunk
     * preselected. In free land it creates a new claim, unless `preferExpansion` (the add command)
     * demands a neighbour.
     */
    private void startSelectionFromCommand(Player player, boolean preferExpansion) {
        if (hasDraft(player)) {
            messagesManager.send(player, "chunk-claim-selection-active");
            return;
        }

        ProtectionChunk chunk = ProtectionChunk.fromLocation(player.getLocation());
        ProtectionRegion existing = regionAtChunk(player.getWorld(), chunk, player.getLocation().getBlockY()).orElse(null);
        // Standing inside a manageable chunk claim opens an expansion draft with nothing
        // preselected (`firstChunk` null).
        if (existing != null) {
            if (existing.isChunkClaim() && canManageChunkClaim(player, existing)) {
                startExpansionDraft(player, existing, null, true);
            } else {
                messagesManager.send(player, "region-overlap");
            }
            return;
        }

        List<ProtectionRegion> adjacentClaims = adjacentOwnedChunkClaims(player, chunk);
        // New-claim branch. The protector block is only planned here: it is found now but placed
        // when the draft is confirmed, and rechecked for safety then.
        if (adjacentClaims.isEmpty() && !preferExpansion) {
            if (!canCreateNewChunkClaim(player)) {
                return;
            }
            Set<ProtectionChunk> chunks = Set.of(chunk);
            Block claimBlock = findSafeClaimBlock(player.getWorld(), chunks, chunk, player.getLocation()).orElse(null);
            if (claimBlock == null) {
                messagesManager.send(player, "chunk-claim-no-safe-location");
                return;
            }
            ProtectionRegion candidate = regionManager.createChunkClaimCandidate(player, claimBlock, chunks, configManager.chunkClaimBlockMaterial(1));
            if (regionManager.hasOverlap(candidate)) {
                messagesManager.send(player, "region-overlap");
                return;
            }
            // Command drafts start with `placedBlock` false and no placed material, so cancelling
            // them never clears or returns a block.
            ClaimDraft draft = ClaimDraft.create(
                    player,
                    player.getWorld().getName(),
                    ClaimBlockRef.from(claimBlock),
                    null,
                    false,
                    false,
                    chunk,
                    System.currentTimeMillis() + configManager.chunkClaimSelectionDurationTicks() * 50L
            );
            beginDraft(player, draft);
            return;
        }

        // Reached when adding requires a neighbour and none exists.
        if (adjacentClaims.isEmpty()) {
            messagesManager.send(player, "chunk-claim-not-connected");
            return;
        }
        // Two or more adjacent claims are refused here; the interactive path never merges claims.
        if (adjacentClaims.size() > 1) {
            messagesManager.send(player, "chunk-claim-multiple-adjacent");
            return;
        }
        startExpansionDraft(player, adjacentClaims.getFirst(), chunk, true);
    }

    /**
     * Builds an EXPAND draft whose base is the region's current chunks. It optionally preselects
     * `firstChunk` if that chunk passes the same checks as a tool click. Any failure aborts
     * without opening the draft.
     */
    private void startExpansionDraft(Player player, ProtectionRegion region, ProtectionChunk firstChunk, boolean sendErrors) {
        if (region == null || !region.isChunkClaim()) {
            if (sendErrors) {
                messagesManager.send(player, "chunk-claim-not-found");
            }
            return;
        }
        if (!canManageChunkClaim(player, region)) {
            if (sendErrors) {
                messagesManager.send(player, "not-owner");
            }
            return;
        }
        if (hasDraft(player)) {
            if (sendErrors) {
                messagesManager.send(player, "chunk-claim-selection-active");
            }
            return;
        }

        ClaimDraft draft = ClaimDraft.expand(
                player,
                region,
                System.currentTimeMillis() + configManager.chunkClaimSelectionDurationTicks() * 50L
        );
        // A `firstChunk` already in the region is skipped rather than rejected.
        if (firstChunk != null && !region.hasClaimedChunk(firstChunk.x(), firstChunk.z())) {
            if (!canAddToDraft(player, draft, firstChunk, true)) {
                return;
            }
            draft.selectedChunks().add(firstChunk);
        }
        beginDraft(player, draft);
    }

    /**
     * Registers the draft, hands out the tool, shows the start and summary messages, and starts
     * the repeating preview and the expiry timer. `putIfAbsent` guards against a draft registered
     * between the earlier `hasDraft` check and now.
     */
    private void beginDraft(Player player, ClaimDraft draft) {
        ClaimDraft previous = drafts.putIfAbsent(player.getUniqueId(), draft);
        // When losing that race, the block placed for this draft is cleared and a fresh base block
        // is returned if one was used, so nothing is consumed.
        if (previous != null) {
            messagesManager.send(player, "chunk-claim-selection-active");
            if (draft.placedBlock()) {
                clearClaimBlock(draft.claimBlock(), draft.placedMaterial());
                if (draft.dynamicBaseBlock()) {
                    giveItemOrDrop(player, createBaseBlock(player));
                }
            }
            return;
        }

        if (configManager.chunkClaimSelectionGiveTool()) {
            giveSelectionTool(player);
        }
        messagesManager.send(player, "chunk-claim-selection-started", selectionPlaceholders(player, draft));
        // `calculateSelection` reads the draft back from `drafts`, so it must run after
        // `putIfAbsent` has stored it.
        calculateSelection(player);
        drawDraft(player, draft);
        scheduleDraftPreview(player, draft);
        scheduleDraftExpiration(player, draft);
    }

    /**
     * Right-click behaviour: chunks already owned are refused, selected chunks are deselected, and
     * anything else is added if `canAddToDraft` passes.
     */
    private void toggleSelection(Player player, ClaimDraft draft, ProtectionChunk chunk) {
        if (draft.baseChunks().contains(chunk)) {
            messagesManager.send(player, "chunk-claim-already-owned");
            return;
        }
        if (draft.selectedChunks().contains(chunk)) {
            removeSelection(player, draft, chunk);
            return;
        }
        if (!canAddToDraft(player, draft, chunk, true)) {
            return;
        }
        draft.selectedChunks().add(chunk);
        messagesManager.send(player, "chunk-claim-selection-added", selectionPlaceholders(player, draft));
        calculateSelection(player);
        drawDraft(player, draft);
    }

    private void removeCurrentSelection(Player player) {
        ClaimDraft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            messagesManager.send(player, "chunk-claim-selection-none");
            return;
        }
        removeSelection(player, draft, ProtectionChunk.fromLocation(player.getLocation()));
    }

    /**
     * Deselects a chunk. Claim chunks and a CREATE draft's origin chunk are locked. If removing
     * the chunk would split the selection, the chunk is put back.
     */
    private void removeSelection(Player player, ClaimDraft draft, ProtectionChunk chunk) {
        if (draft.baseChunks().contains(chunk)) {
            messagesManager.send(player, "chunk-claim-selection-base-locked");
            return;
        }
        if (draft.mode() == ClaimDraftMode.CREATE && draft.originChunk().equals(chunk)) {
            messagesManager.send(player, "chunk-claim-selection-base-locked");
            return;
        }
        if (!draft.selectedChunks().remove(chunk)) {
            messagesManager.send(player, "chunk-claim-selection-not-selected");
            return;
        }
        // For example, with a base of {(0,0)} and a selection of {(1,0),(2,0)}, removing (1,0)
        // leaves (2,0) isolated, so it is re-added.
        if (!isConnected(draft.finalChunks())) {
            draft.selectedChunks().add(chunk);
            messagesManager.send(player, "chunk-claim-remove-disconnect");
            return;
        }
        messagesManager.send(player, "chunk-claim-selection-removed", selectionPlaceholders(player, draft));
        calculateSelection(player);
        drawDraft(player, draft);
    }

    /**
     * Checks, in order, whether one more chunk may join the draft: not already in it,
     * edge-adjacent to it, within the chunk limit, connected as a whole, and free of overlap.
     * `sendErrors` controls whether a failure is reported.
     */
    private boolean canAddToDraft(Player player, ClaimDraft draft, ProtectionChunk chunk, boolean sendErrors) {
        if (chunk == null) {
            return false;
        }
        Set<ProtectionChunk> finalChunks = draft.finalChunks();
        if (finalChunks.contains(chunk)) {
            if (sendErrors) {
                messagesManager.send(player, "chunk-claim-already-owned");
            }
            return false;
        }
        if (finalChunks.stream().noneMatch(claimed -> claimed.touches(chunk))) {
            if (sendErrors) {
                messagesManager.send(player, "chunk-claim-not-connected");
            }
            return false;
        }
        // The limit is checked against chunks already owned plus the whole current selection plus
        // this one. In a CREATE draft the selection includes the origin chunk, which is not owned
        // yet.
        if (!canClaimMoreChunks(player, draft.selectedChunks().size() + 1)) {
            if (sendErrors) {
                sendChunkLimitReached(player);
            }
            return false;
        }
        // Adjacency to one chunk already implies connectivity when the draft was connected. The
        // full BFS still runs on the candidate set.
        Set<ProtectionChunk> candidateChunks = new TreeSet<>(finalChunks);
        candidateChunks.add(chunk);
        if (!isConnected(candidateChunks)) {
            if (sendErrors) {
                messagesManager.send(player, "chunk-claim-not-connected");
            }
            return false;
        }
        // Overlap is tested with a full candidate region, so regions that overlap at any height
        // are caught, not only at the probed center.
        if (hasSelectionOverlap(player, draft, candidateChunks)) {
            if (sendErrors) {
                messagesManager.send(player, "region-overlap");
            }
            return false;
        }
        return true;
    }

    /**
     * Finalises the open draft. It re-validates expiry, world, emptiness, connectivity, chunk
     * limit and overlap, then charges the price. Next it creates or expands the region, refunds
     * the charge if that step fails, and finally drops the draft and its tools.
     */
    private void confirmSelection(Player player) {
        ClaimDraft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            messagesManager.send(player, "chunk-claim-selection-none");
            return;
        }
        if (isExpired(draft)) {
            cancelDraft(draft, true, true);
            messagesManager.send(player, "chunk-claim-selection-expired");
            return;
        }
        if (worldDisabled(player)) {
            return;
        }
        if (player.getWorld() == null || !player.getWorld().getName().equals(draft.worldName())) {
            messagesManager.send(player, "chunk-claim-selection-wrong-world", selectionPlaceholders(player, draft));
            return;
        }
        // A CREATE draft always holds its origin chunk, so only EXPAND drafts can be empty.
        if (draft.mode() == ClaimDraftMode.EXPAND && draft.selectedChunks().isEmpty()) {
            messagesManager.send(player, "chunk-claim-selection-empty");
            return;
        }

        Set<ProtectionChunk> finalChunks = draft.finalChunks();
        if (!isConnected(finalChunks)) {
            messagesManager.send(player, "chunk-claim-not-connected");
            return;
        }
        // `selectedChunks` is the number of chunks this confirmation adds; base chunks are already
        // counted in the player's total.
        if (!canClaimMoreChunks(player, draft.selectedChunks().size())) {
            sendChunkLimitReached(player);
            return;
        }
        if (hasSelectionOverlap(player, draft, finalChunks)) {
            messagesManager.send(player, "region-overlap");
            return;
        }

        // The price is recomputed at confirm time from the current configuration and selection,
        // not taken from earlier summaries.
        ChunkPrice price = priceFor(player, draft);
        if (!charge(player, price)) {
            return;
        }

        boolean created = draft.mode() == ClaimDraftMode.CREATE
                ? confirmCreateDraft(player, draft, finalChunks)
                : confirmExpandDraft(player, draft, finalChunks);
        // Money is withdrawn before the region change, so a failed create or expand deposits the
        // same amount back.
        if (!created) {
            if (price.cost() > 0.0D) {
                vaultHook.deposit(player, price.cost());
            }
            return;
        }

        // On success the draft is removed without `cancelDraft`, so its placed block stays and
        // becomes the protector.
        drafts.remove(player.getUniqueId(), draft);
        removeSelectionTools(player);
    }

    /**
     * Creates the region from a CREATE draft. A placed block is used exactly where it stands. A
     * planned command block is rechecked for safety and, if it is no longer safe, relocated within
     * the final chunks.
     */
    private boolean confirmCreateDraft(Player player, ClaimDraft draft, Set<ProtectionChunk> finalChunks) {
        Block claimBlock = blockFromRef(draft.claimBlock()).orElse(null);
        if (claimBlock == null) {
            messagesManager.send(player, "chunk-claim-no-safe-location");
            return false;
        }

        ClaimBlockRef claimBlockRef = draft.claimBlock();
        if (!draft.placedBlock() && !isSafeClaimBlock(claimBlock)) {
            Block relocatedBlock = findSafeClaimBlock(player.getWorld(), finalChunks, draft.originChunk(), player.getLocation()).orElse(null);
            if (relocatedBlock == null) {
                messagesManager.send(player, "chunk-claim-no-safe-location");
                return false;
            }
            claimBlock = relocatedBlock;
            claimBlockRef = ClaimBlockRef.from(relocatedBlock);
        }

        // The material depends on the final chunk count. A placed block is therefore re-set to
        // that material, which may differ from what was placed.
        Material material = configManager.chunkClaimBlockMaterial(finalChunks.size());
        ProtectionRegion candidate = regionManager.createChunkClaimCandidate(player, claimBlock, finalChunks, material);
        if (!regionManager.addRegion(candidate)) {
            messagesManager.send(player, "region-overlap");
            return false;
        }

        updateClaimBlock(null, null, claimBlockRef, material);
        regionManager.saveAsync();
        logManager.log(player, candidate, ProtectionLogAction.REGION_CREATE, claimBlock.getLocation(),
                material, 1, "Protección por chunks creada con selección interactiva");
        backupManager.createOnClaim(candidate);
        discordHook.regionCreated(player.getName(), candidate);
        messagesManager.send(player, "chunk-claim-selection-confirmed", selectionPlaceholders(player, draft, candidate));
        return true;
    }

    /**
     * Applies an EXPAND draft to the live region. Existence and management rights are rechecked
     * because the region may have changed while the draft was open.
     */
    private boolean confirmExpandDraft(Player player, ClaimDraft draft, Set<ProtectionChunk> finalChunks) {
        ProtectionRegion region = regionManager.getRegionById(draft.regionId()).orElse(null);
        if (region == null || !region.isChunkClaim()) {
            messagesManager.send(player, "chunk-claim-not-found");
            return false;
        }
        if (!canManageChunkClaim(player, region)) {
            messagesManager.send(player, "not-owner");
            return false;
        }

        ClaimBlockRef claimBlock = ClaimBlockRef.from(region);
        Material previousMaterial = region.getProtectionBlockMaterial();
        Material material = configManager.chunkClaimBlockMaterial(finalChunks.size());
        // The protector stays put; only the chunk set and the size-based material change.
        if (!regionManager.updateChunkClaim(region, finalChunks, claimBlock.worldName(), claimBlock.x(), claimBlock.y(), claimBlock.z(), material)) {
            messagesManager.send(player, "region-overlap");
            return false;
        }
        updateClaimBlock(claimBlock, previousMaterial, claimBlock, material);
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(),
                material, draft.selectedChunks().size(), "Chunks añadidos con selección interactiva: " + formatChunks(draft.selectedChunks(), 30));
        messagesManager.send(player, "chunk-claim-selection-confirmed", selectionPlaceholders(player, draft, region));
        return true;
    }

    /**
     * Explicit cancel: returns the placed block (or a fresh base block) and removes selection
     * tools.
     */
    private void cancelSelection(Player player) {
        ClaimDraft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            messagesManager.send(player, "chunk-claim-selection-none");
            return;
        }
        cancelDraft(draft, true, true);
        messagesManager.send(player, "chunk-claim-selection-cancelled");
    }

    /**
     * Sends the draft summary, including the live price and balance; it also runs after every
     * selection change.
     */
    private void calculateSelection(Player player) {
        ClaimDraft draft = drafts.get(player.getUniqueId());
        if (draft == null) {
            messagesManager.send(player, "chunk-claim-selection-none");
            return;
        }
        messagesManager.send(player, "chunk-claim-selection-summary", selectionPlaceholders(player, draft));
    }

    /**
     * With a draft open, it redraws the selection outline; otherwise it outlines the chunk claim
     * the player stands in.
     */
    private void viewSelection(Player player) {
        ClaimDraft draft = drafts.get(player.getUniqueId());
        if (draft != null) {
            drawDraft(player, draft);
            messagesManager.send(player, "chunk-claim-selection-view", selectionPlaceholders(player, draft));
            return;
        }

        ProtectionRegion region = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (region != null && region.isChunkClaim()) {
            drawChunks(player, region.getClaimedChunks());
            messagesManager.send(player, "chunk-claim-selection-view", chunkPlaceholders(region, player));
            return;
        }
        messagesManager.send(player, "chunk-claim-not-found");
    }

    /**
     * Removes the draft, clears its placed block if that block still has the placed material,
     * optionally gives the item back, and optionally strips selection tools. The player may be
     * offline, in which case only the world changes happen.
     */
    private void cancelDraft(ClaimDraft draft, boolean returnBlock, boolean removeTool) {
        drafts.remove(draft.playerId(), draft);
        Player player = Bukkit.getPlayer(draft.playerId());
        if (draft.placedBlock()) {
            clearClaimBlock(draft.claimBlock(), draft.placedMaterial());
            // A dynamic base block is returned as a newly tagged base block, so the tag is
            // restored; an ordinary placed block comes back as a plain item of that material.
            if (returnBlock && player != null && draft.placedMaterial() != null && !draft.placedMaterial().isAir()) {
                ItemStack returned = draft.dynamicBaseBlock()
                        ? createBaseBlock(player)
                        : new ItemStack(draft.placedMaterial());
                giveItemOrDrop(player, returned);
            }
        }
        if (removeTool && player != null) {
            removeSelectionTools(player);
        }
    }

    /**
     * Withdraws the price through Vault. Zero or negative costs pass without touching the economy.
     * Availability and balance are checked before the withdraw, and a failed withdraw is reported
     * like a missing economy.
     */
    private boolean charge(Player player, ChunkPrice price) {
        if (price.cost() <= 0.0D) {
            return true;
        }
        if (!vaultHook.isAvailable()) {
            messagesManager.send(player, "chunk-claim-vault-unavailable", selectionPricePlaceholders(player, price));
            return false;
        }
        if (!vaultHook.has(player, price.cost())) {
            messagesManager.send(player, "chunk-claim-insufficient-money", selectionPricePlaceholders(player, price));
            return false;
        }
        if (!vaultHook.withdraw(player, price.cost())) {
            messagesManager.send(player, "chunk-claim-vault-unavailable", selectionPricePlaceholders(player, price));
            return false;
        }
        return true;
    }

    /**
     * Prices a draft by how many chunks it adds. FIXED is added × base. MULTIPLIER is added × base
     * × the multiplier for the final size. PROGRESSIVE sums base × the multiplier for each new
     * position. Economy off, or admin bypass, makes it free.
     */
    private ChunkPrice priceFor(Player player, ClaimDraft draft) {
        if (!configManager.chunkClaimEconomyEnabled()) {
            return new ChunkPrice(0.0D, "FREE", "0", "0", "1.00");
        }
        if (configManager.chunkClaimEconomyBypassAdmin() && PermissionUtil.hasAdmin(player)) {
            return new ChunkPrice(0.0D, "FREE", "0", "0", "1.00");
        }

        double basePrice = configManager.chunkClaimBasePrice();
        int addedChunks = draft.selectedChunks().size();
        int existingChunks = draft.baseChunks().size();
        int finalChunks = existingChunks + addedChunks;
        // Unknown or blank mode strings become FIXED (see `PriceMode.from`).
        PriceMode mode = PriceMode.from(configManager.chunkClaimPriceMode());
        // The multiplier is looked up for the final chunk count, clamped to at least 1. MULTIPLIER
        // mode uses it and every mode reports it.
        double multiplier = configManager.chunkClaimPriceMultiplier(Math.max(1, finalChunks));
        double cost;
        String formula;
        // For example, adding 2 chunks at base 100 with a multiplier of 1.5 for the final size
        // costs 2 × 100 × 1.5 = 300.
        if (mode == PriceMode.MULTIPLIER) {
            cost = addedChunks * basePrice * multiplier;
            formula = addedChunks + " x " + vaultHook.plain(basePrice) + " x " + formatMultiplier(multiplier);
        } else if (mode == PriceMode.PROGRESSIVE) {
            cost = 0.0D;
            for (int position = existingChunks + 1; position <= finalChunks; position++) {
                cost += basePrice * configManager.chunkClaimPriceMultiplier(position);
            }
            formula = "progresivo desde " + (existingChunks + 1) + " hasta " + finalChunks;
        } else {
            cost = addedChunks * basePrice;
            formula = addedChunks + " x " + vaultHook.plain(basePrice);
        }
        // The cost is clamped to at least 0, so negative configured values can only make a draft
        // free.
        return new ChunkPrice(Math.max(0.0D, cost), mode.name(), formula, vaultHook.plain(basePrice), formatMultiplier(multiplier));
    }

    private Map<String, String> selectionPlaceholders(Player player, ClaimDraft draft) {
        return selectionPlaceholders(player, draft, null);
    }

    /**
     * Builds every placeholder for draft messages. It recomputes the price and queries the Vault
     * balance on each call, and it names the new region only once `region` is given.
     */
    private Map<String, String> selectionPlaceholders(Player player, ClaimDraft draft, ProtectionRegion region) {
        ChunkPrice price = priceFor(player, draft);
        int selected = draft.selectedChunks().size();
        int base = draft.baseChunks().size();
        int total = draft.finalChunks().size();
        return placeholders(
                "region", region == null ? draft.displayRegionName() : region.getName(),
                "world", draft.worldName(),
                "chunks", Integer.toString(total),
                "chunk_count", Integer.toString(total),
                "selected_chunks", Integer.toString(selected),
                "added_chunks", Integer.toString(selected),
                "base_chunks", Integer.toString(base),
                "total_chunks", Integer.toString(total),
                "limit", limitText(player),
                "available", availableText(player),
                "chunk_list", formatChunks(draft.finalChunks(), 20),
                "selected_chunk_list", formatChunks(draft.selectedChunks(), 20),
                "cost", vaultHook.plain(price.cost()),
                "price", vaultHook.plain(price.cost()),
                "base_price", price.basePrice(),
                "formula", price.formula(),
                "price_mode", price.mode(),
                "multiplier", price.multiplier(),
                "balance", vaultHook.plain(vaultHook.balance(player))
        );
    }

    private Map<String, String> selectionPricePlaceholders(Player player, ChunkPrice price) {
        return placeholders(
                "cost", vaultHook.plain(price.cost()),
                "price", vaultHook.plain(price.cost()),
                "base_price", price.basePrice(),
                "formula", price.formula(),
                "price_mode", price.mode(),
                "multiplier", price.multiplier(),
                "balance", vaultHook.plain(vaultHook.balance(player))
        );
    }

    /**
     * Builds the region a draft would produce and asks `RegionManager` whether it overlaps
     * anything. A missing expansion region counts as an overlap, so the caller refuses.
     */
    private boolean hasSelectionOverlap(Player player, ClaimDraft draft, Set<ProtectionChunk> chunks) {
        // If the claim block's world is gone, the player's own block stands in as the candidate's
        // protector location.
        Block block = blockFromRef(draft.claimBlock()).orElseGet(() -> player.getLocation().getBlock());
        Material material = configManager.chunkClaimBlockMaterial(chunks.size());
        ProtectionRegion candidate;
        if (draft.mode() == ClaimDraftMode.EXPAND) {
            ProtectionRegion region = regionManager.getRegionById(draft.regionId()).orElse(null);
            if (region == null) {
                return true;
            }
            // The candidate is a copy, so setting its chunks does not alter the live region.
            candidate = region.copy();
            candidate.moveProtectorBlock(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ(), material);
            candidate.setClaimedChunks(chunks, Bukkit.getWorld(region.getWorldName()));
        } else {
            candidate = regionManager.createChunkClaimCandidate(player, block, chunks, material);
        }
        return regionManager.hasOverlap(candidate);
    }

    /**
     * Schedules one expiry check at the draft's deadline. The check does nothing if the draft was
     * replaced or removed meanwhile, or has not actually expired.
     */
    private void scheduleDraftExpiration(Player player, ClaimDraft draft) {
        // For example, 30 000 ms left gives 600 ticks, and 1 ms gives 1 tick. The remaining time
        // is rounded up and never below one tick.
        long delayTicks = Math.max(1L, Math.ceilDiv(Math.max(1L, draft.expiresAtMillis() - System.currentTimeMillis()), 50L));
        schedulerAdapter.runDelayedAtEntity(player, () -> {
            ClaimDraft active = drafts.get(draft.playerId());
            if (active != draft || !isExpired(active)) {
                return;
            }
            cancelDraft(active, true, true);
            Player online = Bukkit.getPlayer(draft.playerId());
            if (online != null) {
                messagesManager.send(online, "chunk-claim-selection-expired");
            }
        }, delayTicks);
    }

    /**
     * Self-rescheduling outline redraw. Each run redraws and schedules the next, and the chain
     * stops once the draft is gone, replaced or expired, or the player is offline.
     */
    private void scheduleDraftPreview(Player player, ClaimDraft draft) {
        schedulerAdapter.runDelayedAtEntity(player, () -> {
            ClaimDraft active = drafts.get(draft.playerId());
            Player online = Bukkit.getPlayer(draft.playerId());
            if (active != draft || online == null || !online.isOnline() || isExpired(active)) {
                return;
            }
            drawDraft(online, active);
            scheduleDraftPreview(online, active);
        }, Math.max(1L, configManager.chunkClaimPreviewIntervalTicks()));
    }

    /**
     * Draws the base and selected chunks together; when preview of selected chunks is disabled in
     * the configuration it does nothing.
     */
    private void drawDraft(Player player, ClaimDraft draft) {
        if (!configManager.chunkClaimPreviewShowSelectedChunks()) {
            return;
        }
        drawChunks(player, draft.finalChunks());
    }

    private void drawChunks(Player player, Set<ProtectionChunk> chunks) {
        if (player == null || chunks == null || chunks.isEmpty()) {
            return;
        }
        Particle particle = configManager.chunkClaimPreviewParticle();
        Particle cornerParticle = configManager.chunkClaimPreviewCornerParticle();
        boolean showCorners = configManager.chunkClaimPreviewShowCorners();
        // All outlines are drawn at the player's own block height, clamped into the world's build
        // range.
        int y = Math.max(player.getWorld().getMinHeight(), Math.min(player.getWorld().getMaxHeight() - 1, player.getLocation().getBlockY()));
        for (ProtectionChunk chunk : chunks) {
            drawChunkBorder(player, chunk, y, particle, showCorners ? cornerParticle : null);
        }
    }

    /**
     * Traces all four edges of the chunk with one particle per block, then optionally marks the
     * four corners more strongly. Corner blocks get an edge particle from both the x and the z
     * loop.
     */
    private void drawChunkBorder(Player player, ProtectionChunk chunk, int y, Particle particle, Particle cornerParticle) {
        World world = player.getWorld();
        for (int x = chunk.minBlockX(); x <= chunk.maxBlockX(); x++) {
            spawnPreviewParticle(player, world, x, y, chunk.minBlockZ(), particle);
            spawnPreviewParticle(player, world, x, y, chunk.maxBlockZ(), particle);
        }
        for (int z = chunk.minBlockZ(); z <= chunk.maxBlockZ(); z++) {
            spawnPreviewParticle(player, world, chunk.minBlockX(), y, z, particle);
            spawnPreviewParticle(player, world, chunk.maxBlockX(), y, z, particle);
        }
        if (cornerParticle != null) {
            spawnCornerParticle(player, world, chunk.minBlockX(), y, chunk.minBlockZ(), cornerParticle);
            spawnCornerParticle(player, world, chunk.minBlockX(), y, chunk.maxBlockZ(), cornerParticle);
            spawnCornerParticle(player, world, chunk.maxBlockX(), y, chunk.minBlockZ(), cornerParticle);
            spawnCornerParticle(player, world, chunk.maxBlockX(), y, chunk.maxBlockZ(), cornerParticle);
        }
    }

    /**
     * One motionless particle centred on the block, just above its bottom face. It is sent only to
     * this player.
     */
    private void spawnPreviewParticle(Player player, World world, int x, int y, int z, Particle particle) {
        player.spawnParticle(particle, new Location(world, x + 0.5D, y + 0.15D, z + 0.5D), 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Two small puffs per corner, low and higher, to make the corners stand out from the edge
     * line.
     */
    private void spawnCornerParticle(Player player, World world, int x, int y, int z, Particle particle) {
        player.spawnParticle(particle, new Location(world, x + 0.5D, y + 0.45D, z + 0.5D), 6, 0.12D, 0.25D, 0.12D, 0.01D);
        player.spawnParticle(particle, new Location(world, x + 0.5D, y + 1.25D, z + 0.5D), 3, 0.08D, 0.18D, 0.08D, 0.01D);
    }

    /**
     * Checks both the general region limit and room for one more chunk, sending the matching
     * refusal message; used before any new chunk claim starts.
     */
    private boolean canCreateNewChunkClaim(Player player) {
        int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
        int regionLimit = regionLimitManager.getPlayerRegionLimit(player);
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            messagesManager.send(player, "region-limit-reached", placeholders(
                    "current", Integer.toString(currentRegions),
                    "limit", regionLimit == -1 ? messagesManager.plain(player, "region-limit-unlimited") : Integer.toString(regionLimit)
            ));
            return false;
        }
        if (!canClaimMoreChunks(player, 1)) {
            sendChunkLimitReached(player);
            return false;
        }
        return true;
    }

    /**
     * The owner or any admin may manage a claim; a null region never qualifies.
     */
    private boolean canManageChunkClaim(Player player, ProtectionRegion region) {
        return region != null && (region.isOwner(player.getUniqueId()) || PermissionUtil.hasAdmin(player));
    }

    private boolean hasDraft(Player player) {
        return player != null && drafts.containsKey(player.getUniqueId());
    }

    /**
     * A null draft counts as expired. The deadline itself is already expired, since the comparison
     * uses `<=`.
     */
    private boolean isExpired(ClaimDraft draft) {
        return draft == null || draft.expiresAtMillis() <= System.currentTimeMillis();
    }

    /**
     * Loose tool test used for clicks. It accepts an empty hand when configured, any tagged tool,
     * or any item of the tool's material even without the tag.
     */
    private boolean isSelectionTool(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return configManager.chunkClaimSelectionAllowEmptyHand();
        }
        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null && meta.getPersistentDataContainer().has(selectionToolKey, PersistentDataType.BYTE)) {
            return true;
        }
        // An untagged item of the configured tool material also counts.
        return itemStack.getType() == configManager.chunkClaimSelectionToolMaterial();
    }

    private boolean isBaseBlock(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }
        ItemMeta meta = itemStack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(baseBlockKey, PersistentDataType.BYTE);
    }

    /**
     * Gives a base block only if the inventory has none; the return value tells the caller which
     * message to send.
     */
    private boolean giveBaseBlock(Player player) {
        if (hasBaseBlock(player)) {
            return false;
        }
        giveItemOrDrop(player, createBaseBlock(player));
        return true;
    }

    /**
     * Builds a tagged base block with localized name and lore. The tag is what `isBaseBlock`
     * detects, so the display text can change freely.
     */
    private ItemStack createBaseBlock(Player player) {
        Material material = configManager.chunkClaimBaseBlockMaterial();
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            Map<String, String> placeholders = placeholders("material", material.name());
            meta.displayName(TextUtil.component(messagesManager.plain(player, "chunk-claim-base-block-name")));
            meta.lore(messagesManager.components(player, "chunk-claim-base-block-lore", placeholders));
            meta.getPersistentDataContainer().set(baseBlockKey, PersistentDataType.BYTE, (byte) 1);
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    /**
     * Scans every inventory slot for a tagged base block.
     */
    private boolean hasBaseBlock(Player player) {
        for (ItemStack itemStack : player.getInventory().getContents()) {
            if (isBaseBlock(itemStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives a tagged selection tool only if the player doesn't already carry one.
     */
    private void giveSelectionTool(Player player) {
        if (hasSelectionTool(player)) {
            return;
        }
        ItemStack itemStack = new ItemStack(configManager.chunkClaimSelectionToolMaterial());
        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            meta.displayName(TextUtil.component(messagesManager.plain(player, "chunk-claim-selection-tool-name")));
            meta.lore(messagesManager.components(player, "chunk-claim-selection-tool-lore", Map.of()));
            meta.getPersistentDataContainer().set(selectionToolKey, PersistentDataType.BYTE, (byte) 1);
            itemStack.setItemMeta(meta);
        }
        giveItemOrDrop(player, itemStack);
    }

    private boolean hasSelectionTool(Player player) {
        for (ItemStack itemStack : player.getInventory().getContents()) {
            if (isOwnSelectionTool(itemStack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes only tagged tools, so untagged items of the tool material are kept. The inventory is
     * rewritten only when something was removed.
     */
    private void removeSelectionTools(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        boolean changed = false;
        for (int index = 0; index < contents.length; index++) {
            if (isOwnSelectionTool(contents[index])) {
                contents[index] = null;
                changed = true;
            }
        }
        if (changed) {
            player.getInventory().setContents(contents);
        }
    }

    /**
     * Strict tool test: only the tagged item counts, unlike `isSelectionTool`.
     */
    private boolean isOwnSelectionTool(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }
        ItemMeta meta = itemStack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(selectionToolKey, PersistentDataType.BYTE);
    }

    /**
     * Whatever doesn't fit in the inventory is dropped at the player's feet.
     */
    private void giveItemOrDrop(Player player, ItemStack itemStack) {
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    /**
     * Resolves a stored block reference; empty for a null ref or a world that isn't loaded.
     */
    private Optional<Block> blockFromRef(ClaimBlockRef ref) {
        if (ref == null) {
            return Optional.empty();
        }
        World world = Bukkit.getWorld(ref.worldName());
        if (world == null) {
            return Optional.empty();
        }
        return Optional.of(world.getBlockAt(ref.x(), ref.y(), ref.z()));
    }

    /**
     * Gate for every chunk command. It requires the feature to be enabled and either the use
     * permission or admin, and it sends the refusal message itself.
     */
    private boolean canUse(Player player) {
        if (!enabled()) {
            messagesManager.send(player, "chunk-claim-disabled");
            return false;
        }
        if (!player.hasPermission("axoprotectionblock.chunks.use") && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(player, "no-permission");
            return false;
        }
        return true;
    }

    /**
     * Returns true (and tells the player) when chunk actions are disabled in the player's current
     * world.
     */
    private boolean worldDisabled(Player player) {
        if (configManager.isWorldDisabled(player.getWorld().getName())) {
            messagesManager.send(player, "world-disabled");
            return true;
        }
        return false;
    }

    /**
     * For example, with limit 10 and 9 chunks owned, adding 1 passes (10 ≤ 10) and adding 2 fails.
     * A limit of -1 always passes.
     */
    private boolean canClaimMoreChunks(Player player, int additionalChunks) {
        int limit = playerChunkLimit(player);
        return limit == -1 || (totalClaimedChunks(player.getUniqueId()) + additionalChunks) <= limit;
    }

    private void sendChunkLimitReached(Player player) {
        int limit = playerChunkLimit(player);
        messagesManager.send(player, "chunk-claim-limit-reached", placeholders(
                "current", Integer.toString(totalClaimedChunks(player.getUniqueId())),
                "limit", limit == -1 ? messagesManager.plain(player, "region-limit-unlimited") : Integer.toString(limit)
        ));
    }

    /**
     * Finds the region at a chunk by probing a single point: the chunk's center column (min + 8)
     * at height `y`, clamped into the world.
     */
    private Optional<ProtectionRegion> regionAtChunk(World world, ProtectionChunk chunk, int y) {
        if (world == null || chunk == null) {
            return Optional.empty();
        }
        int safeY = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, y));
        return regionManager.getRegionAt(world.getName(), chunk.minBlockX() + 8, safeY, chunk.minBlockZ() + 8);
    }

    /**
     * Collects the player's own chunk claims bordering `chunk` on its four sides. Each region is
     * listed once even if it touches on several sides.
     */
    private List<ProtectionRegion> adjacentOwnedChunkClaims(Player player, ProtectionChunk chunk) {
        List<ProtectionRegion> claims = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (ProtectionChunk adjacent : adjacent(chunk)) {
            ProtectionRegion region = regionAtChunk(player.getWorld(), adjacent, player.getLocation().getBlockY()).orElse(null);
            // Only claims the player owns count; admins do not pick up other players' claims here.
            if (region != null && region.isChunkClaim() && region.isOwner(player.getUniqueId()) && seen.add(region.getId())) {
                claims.add(region);
            }
        }
        return claims;
    }

    /**
     * Edge neighbours only (east, west, south, north); diagonal chunks are never adjacent.
     */
    private List<ProtectionChunk> adjacent(ProtectionChunk chunk) {
        return List.of(
                new ProtectionChunk(chunk.x() + 1, chunk.z()),
                new ProtectionChunk(chunk.x() - 1, chunk.z()),
                new ProtectionChunk(chunk.x(), chunk.z() + 1),
                new ProtectionChunk(chunk.x(), chunk.z() - 1)
        );
    }

    /**
     * Breadth-first flood fill over edge neighbours; true only if every chunk is reached. An empty
     * set is never connected.
     */
    private boolean isConnected(Set<ProtectionChunk> chunks) {
        if (chunks.isEmpty()) {
            return false;
        }
        Set<ProtectionChunk> remaining = new HashSet<>(chunks);
        ArrayDeque<ProtectionChunk> queue = new ArrayDeque<>();
        ProtectionChunk first = remaining.iterator().next();
        queue.add(first);
        remaining.remove(first);

        while (!queue.isEmpty()) {
            ProtectionChunk current = queue.removeFirst();
            for (ProtectionChunk adjacent : adjacent(current)) {
                if (remaining.remove(adjacent)) {
                    queue.add(adjacent);
                }
            }
        }
        // For example, {(0,0),(1,0),(1,1)} empties the set, so it is connected. For {(0,0),(2,0)},
        // (2,0) is left over, so it is not.
        return remaining.isEmpty();
    }

    /**
     * Finds a safe protector spot in the given chunks. It tries the preferred chunk first, then
     * the chunk containing `fallback`, then the rest in natural order. Unloaded chunks are
     * skipped, so the search never loads a chunk.
     */
    private Optional<Block> findSafeClaimBlock(World world, Set<ProtectionChunk> chunks, ProtectionChunk preferred, Location fallback) {
        if (world == null || chunks == null || chunks.isEmpty()) {
            return Optional.empty();
        }

        // `LinkedHashSet` keeps this priority order while dropping repeats when the preferred or
        // fallback chunk reappears in the full list.
        LinkedHashSet<ProtectionChunk> ordered = new LinkedHashSet<>();
        if (preferred != null && chunks.contains(preferred)) {
            ordered.add(preferred);
        }
        if (fallback != null && fallback.getWorld() != null && fallback.getWorld().equals(world)) {
            ProtectionChunk fallbackChunk = ProtectionChunk.fromLocation(fallback);
            if (chunks.contains(fallbackChunk)) {
                ordered.add(fallbackChunk);
            }
        }
        ordered.addAll(new TreeSet<>(chunks));

        for (ProtectionChunk chunk : ordered) {
            if (!world.isChunkLoaded(chunk.x(), chunk.z())) {
                continue;
            }
            Optional<Block> block = findSafeClaimBlockInLoadedChunk(world, chunk);
            if (block.isPresent()) {
                return block;
            }
        }
        return Optional.empty();
    }

    /**
     * Searches rings of growing radius around the chunk's center column, from radius 0 to
     * `SAFE_SEARCH_RADIUS`, and returns the first safe block. Radius 0 tests the center column
     * itself.
     */
    private Optional<Block> findSafeClaimBlockInLoadedChunk(World world, ProtectionChunk chunk) {
        int centerX = chunk.minBlockX() + 8;
        int centerZ = chunk.minBlockZ() + 8;
        for (int radius = 0; radius <= SAFE_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Interior cells were covered by smaller rings, so only the ring's border is
                    // tested. For example, radius 1 tests 8 cells and radius 2 tests 16.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    // Tests the block just above the highest block, clamped so there is room below
                    // and above inside the world height.
                    int y = Math.min(world.getMaxHeight() - 2, Math.max(world.getMinHeight() + 1, world.getHighestBlockYAt(x, z) + 1));
                    Block block = world.getBlockAt(x, y, z);
                    if (isSafeClaimBlock(block)) {
                        return Optional.of(block);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A spot is safe when the block and the one above are passable and not liquid, and the block
     * below is solid and not liquid. The block must also lie strictly above the world's minimum
     * height and below its top layer.
     */
    private boolean isSafeClaimBlock(Block block) {
        if (block == null || block.getWorld() == null) {
            return false;
        }
        Block below = block.getRelative(BlockFace.DOWN);
        Block above = block.getRelative(BlockFace.UP);
        return block.isPassable()
                && above.isPassable()
                && below.getType().isSolid()
                && !block.isLiquid()
                && !above.isLiquid()
                && !below.isLiquid()
                && block.getY() > block.getWorld().getMinHeight()
                && block.getY() < block.getWorld().getMaxHeight() - 1;
    }

    /**
     * Picks the chunk with the smallest Manhattan distance to `origin`.
     */
    private ProtectionChunk nearestChunk(Set<ProtectionChunk> chunks, ProtectionChunk origin) {
        return chunks.stream()
                .min((first, second) -> Integer.compare(distance(first, origin), distance(second, origin)))
                .orElseGet(() -> chunks.iterator().next());
    }

    private int distance(ProtectionChunk first, ProtectionChunk second) {
        return Math.abs(first.x() - second.x()) + Math.abs(first.z() - second.z());
    }

    /**
     * Places the protector block with `newMaterial`, clearing `oldBlock` first if the location
     * changed. Invalid or air materials do nothing. The world write runs on the scheduler at the
     * block's location, without physics updates.
     */
    private void updateClaimBlock(ClaimBlockRef oldBlock, Material oldMaterial, ClaimBlockRef newBlock, Material newMaterial) {
        if (newBlock == null || newMaterial == null || !newMaterial.isBlock() || newMaterial.isAir()) {
            return;
        }
        // When old and new are the same block, nothing is cleared; the block is simply overwritten
        // with the new material.
        if (oldBlock != null && !oldBlock.sameBlock(newBlock)) {
            clearClaimBlock(oldBlock, oldMaterial);
        }
        schedulerAdapter.runAtBlock(newBlock.worldName(), newBlock.x(), newBlock.z(), () -> {
            World world = Bukkit.getWorld(newBlock.worldName());
            if (world != null) {
                world.getBlockAt(newBlock.x(), newBlock.y(), newBlock.z()).setType(newMaterial, false);
            }
        });
    }

    /**
     * Sets the block to air on the scheduler, but only if it still has `expectedMaterial`, so a
     * block the player replaced is left alone. A null expected material clears whatever is there.
     */
    private void clearClaimBlock(ClaimBlockRef block, Material expectedMaterial) {
        if (block == null) {
            return;
        }
        schedulerAdapter.runAtBlock(block.worldName(), block.x(), block.z(), () -> {
            World world = Bukkit.getWorld(block.worldName());
            if (world == null) {
                return;
            }
            Block worldBlock = world.getBlockAt(block.x(), block.y(), block.z());
            if (expectedMaterial == null || worldBlock.getType() == expectedMaterial) {
                worldBlock.setType(Material.AIR, false);
            }
        });
    }

    /**
     * Deletes a chunk claim: clears the protector, runs destroy events, notifies Discord and logs
     * while the region still exists, then unregisters it and saves.
     */
    private void removeRegion(Player actor, ProtectionRegion region, String reason) {
        clearClaimBlock(ClaimBlockRef.from(region), region.getProtectionBlockMaterial());
        protectionBlockManager.executeRegionDestroyEvents(actor, region);
        discordHook.regionRemoved(actor.getName(), region);
        logManager.log(actor, region, ProtectionLogAction.REGION_REMOVE, actor.getLocation(), region.getProtectionBlockMaterial(), 1, reason);
        regionManager.removeRegion(region);
        regionManager.saveAsync();
    }

    /**
     * Joins chunk strings with spaces up to `maxEntries`, with at least 1 entry, and appends the
     * count left out. For example, 20 chunks with a maximum of 14 gives 14 entries plus " +6".
     */
    private String formatChunks(Set<ProtectionChunk> chunks, int maxEntries) {
        List<String> values = chunks.stream()
                .limit(Math.max(1, maxEntries))
                .map(ProtectionChunk::asString)
                .toList();
        int remaining = chunks.size() - values.size();
        String text = String.join(" ", values);
        if (remaining > 0) {
            text += " +" + remaining;
        }
        return text;
    }

    /**
     * The player's chunk limit as text, or the unlimited label for -1.
     */
    private String limitText(Player player) {
        int limit = playerChunkLimit(player);
        return limit == -1 ? messagesManager.plain(player, "region-limit-unlimited") : Integer.toString(limit);
    }

    /**
     * Chunks still claimable: the limit minus the player's owned total, never below 0.
     */
    private String availableText(Player player) {
        int limit = playerChunkLimit(player);
        if (limit == -1) {
            return messagesManager.plain(player, "region-limit-unlimited");
        }
        return Integer.toString(Math.max(0, limit - totalClaimedChunks(player.getUniqueId())));
    }

    /**
     * Always two decimals with a dot, independent of the server locale, e.g. 1.5 becomes "1.50".
     */
    private String formatMultiplier(double multiplier) {
        return String.format(Locale.US, "%.2f", multiplier);
    }

    /**
     * Commands only work for players; other senders get a message and null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        messagesManager.send(sender, "only-player");
        return null;
    }

    /**
     * Pairs alternating key/value arguments into a map. An odd trailing key without a value is
     * ignored, e.g. ("a","1","b") gives {a=1}.
     */
    private Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * CREATE drafts build a new region around an origin chunk; EXPAND drafts add chunks to an
     * existing region.
     */
    private enum ClaimDraftMode {
        CREATE,
        EXPAND
    }

    private enum PriceMode {
        FIXED,
        MULTIPLIER,
        PROGRESSIVE;

        /**
         * Normalizes case, trims, and turns '-' into '_' before matching English or Spanish names;
         * anything unknown becomes FIXED.
         */
        private static PriceMode from(String value) {
            if (value == null || value.isBlank()) {
                return FIXED;
            }
            return switch (value.trim().toUpperCase(Locale.ROOT).replace('-', '_')) {
                case "MULTIPLIER", "MULTIPLICADOR" -> MULTIPLIER;
                case "PROGRESSIVE", "PROGRESIVO", "ESCALADO", "SCALED" -> PROGRESSIVE;
                default -> FIXED;
            };
        }
    }

    private enum BreakAction {
        CANCEL,
        REMOVE_PROTECTION,
        REGENERATE,
        ADMIN_ONLY;

        /**
         * Parses the configured break action with the same normalization. For example,
         * "delete-protection" becomes DELETE_PROTECTION, which maps to REMOVE_PROTECTION. Blank or
         * unknown values fall back to CANCEL, the most restrictive action.
         */
        private static BreakAction from(String value) {
            if (value == null || value.isBlank()) {
                return CANCEL;
            }
            return switch (value.trim().toUpperCase(Locale.ROOT).replace('-', '_')) {
                case "REMOVE", "DELETE", "DELETE_PROTECTION", "REMOVE_PROTECTION" -> REMOVE_PROTECTION;
                case "REGENERATE", "REGEN" -> REGENERATE;
                case "ADMIN", "ADMIN_ONLY" -> ADMIN_ONLY;
                default -> CANCEL;
            };
        }
    }

    /**
     * World name plus block coordinates. It is used for the protector block so the world can be
     * looked up again later instead of holding a `Block`.
     */
    private record ClaimBlockRef(String worldName, int x, int y, int z) {
        static ClaimBlockRef from(Block block) {
            return new ClaimBlockRef(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        }

        static ClaimBlockRef from(ProtectionRegion region) {
            return new ClaimBlockRef(region.getWorldName(), region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
        }

        /**
         * Matches world name and all three coordinates; null never matches.
         */
        boolean sameBlock(ClaimBlockRef other) {
            return other != null
                    && worldName.equals(other.worldName)
                    && x == other.x
                    && y == other.y
                    && z == other.z;
        }
    }

    /**
     * Per-player selection state. Identity, block and expiry are fixed at creation, and only
     * `selectedChunks` changes. The final claim is the base chunks plus the selected chunks.
     */
    private static final class ClaimDraft {
        private final UUID playerId;
        private final String playerName;
        private final String worldName;
        private final ClaimDraftMode mode;
        private final UUID regionId;
        private final String regionName;
        private final ClaimBlockRef claimBlock;
        private final Material placedMaterial;
        private final boolean placedBlock;
        private final boolean dynamicBaseBlock;
        private final ProtectionChunk originChunk;
        private final Set<ProtectionChunk> baseChunks;
        /**
         * The only mutable state in a draft. It is exposed directly, so callers add and remove
         * chunks in place.
         */
        private final TreeSet<ProtectionChunk> selectedChunks;
        private final long expiresAtMillis;

        private ClaimDraft(UUID playerId,
                           String playerName,
                           String worldName,
                           ClaimDraftMode mode,
                           UUID regionId,
                           String regionName,
                           ClaimBlockRef claimBlock,
                           Material placedMaterial,
                           boolean placedBlock,
                           boolean dynamicBaseBlock,
                           ProtectionChunk originChunk,
                           Set<ProtectionChunk> baseChunks,
                           Set<ProtectionChunk> selectedChunks,
                           long expiresAtMillis) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.worldName = worldName;
            this.mode = mode;
            this.regionId = regionId;
            this.regionName = regionName;
            this.claimBlock = claimBlock;
            this.placedMaterial = placedMaterial;
            this.placedBlock = placedBlock;
            this.dynamicBaseBlock = dynamicBaseBlock;
            this.originChunk = originChunk;
            // Both sets are copied into `TreeSet`s, so null becomes empty and later changes to the
            // source collections never reach the draft.
            this.baseChunks = new TreeSet<>(baseChunks == null ? Set.of() : baseChunks);
            this.selectedChunks = new TreeSet<>(selectedChunks == null ? Set.of() : selectedChunks);
            this.expiresAtMillis = expiresAtMillis;
        }

        /**
         * A CREATE draft starts with no base chunks and its origin chunk already selected. That is
         * why the origin counts toward price and limit, and why `removeSelection` locks it.
         */
        static ClaimDraft create(Player player,
                                 String worldName,
                                 ClaimBlockRef claimBlock,
                                 Material placedMaterial,
                                 boolean placedBlock,
                                 boolean dynamicBaseBlock,
                                 ProtectionChunk originChunk,
                                 long expiresAtMillis) {
            return new ClaimDraft(player.getUniqueId(), player.getName(), worldName, ClaimDraftMode.CREATE,
                    null, "Nueva proteccion", claimBlock, placedMaterial, placedBlock, dynamicBaseBlock, originChunk,
                    Set.of(), Set.of(originChunk), expiresAtMillis);
        }

        static ClaimDraft expand(Player player, ProtectionRegion region, long expiresAtMillis) {
            // An EXPAND draft takes the region's current chunks as its locked base, an empty
            // selection, and the protector's chunk as origin. It never owns a placed block.
            return new ClaimDraft(player.getUniqueId(), player.getName(), region.getWorldName(), ClaimDraftMode.EXPAND,
                    region.getId(), region.getName(), ClaimBlockRef.from(region), null, false, false,
                    new ProtectionChunk(Math.floorDiv(region.getProtectorX(), 16), Math.floorDiv(region.getProtectorZ(), 16)),
                    region.getClaimedChunks(), Set.of(), expiresAtMillis);
        }

        UUID playerId() {
            return playerId;
        }

        String playerName() {
            return playerName;
        }

        String worldName() {
            return worldName;
        }

        ClaimDraftMode mode() {
            return mode;
        }

        UUID regionId() {
            return regionId;
        }

        /**
         * The region name, or "<player>-chunks" when the name is blank.
         */
        String displayRegionName() {
            return regionName == null || regionName.isBlank() ? playerName + "-chunks" : regionName;
        }

        ClaimBlockRef claimBlock() {
            return claimBlock;
        }

        Material placedMaterial() {
            return placedMaterial;
        }

        boolean placedBlock() {
            return placedBlock;
        }

        boolean dynamicBaseBlock() {
            return dynamicBaseBlock;
        }

        ProtectionChunk originChunk() {
            return originChunk;
        }

        Set<ProtectionChunk> baseChunks() {
            return baseChunks;
        }

        TreeSet<ProtectionChunk> selectedChunks() {
            return selectedChunks;
        }

        long expiresAtMillis() {
            return expiresAtMillis;
        }

        /**
         * Returns a new set on every call, so changing the result never alters the draft.
         */
        Set<ProtectionChunk> finalChunks() {
            TreeSet<ProtectionChunk> chunks = new TreeSet<>(baseChunks);
            chunks.addAll(selectedChunks);
            return chunks;
        }
    }

    /**
     * `cost` is the amount charged, while the other fields are display strings for message
     * placeholders.
     */
    private record ChunkPrice(double cost, String mode, String formula, String basePrice, String multiplier) {
    }
}
