/*
 * Keeps floating TextDisplay labels above protection blocks and subzone markers in step with
 * region data. Region holograms are tracked by region id, tagged with that id in persistent data
 * so sweeps can find them, and cached in displayStates so repeat renders only touch what changed.
 * pendingUpdates lets at most one render per region wait in the scheduler, and most entity work is
 * dispatched at the hologram's location or entity. Lines come from block-type settings, then
 * config, then defaults, with rent lines spliced in and placeholders filled per render. When
 * holograms are enabled, initialize loads config and starts the periodic refresh, and shutdown
 * undoes it.
 */
package org.bralevan.axoprotectionblock.hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bralevan.axoprotectionblock.rent.RentRecord;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.subzone.Subzone;
import org.bralevan.axoprotectionblock.tax.TaxRecord;
import org.bralevan.axoprotectionblock.tax.TaxStatus;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

/**
 * Owns two separate kinds of hologram: region holograms keyed by region id and subzone holograms
 * keyed by subzone id. Subzone displays carry no persistent tag, so cleanupOrphanedEntities and
 * removeAll never touch them.
 */
@SuppressWarnings({"deprecation", "null"})
public final class HologramManager {

    private final AxoProtectionBlock plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    // Persistent data key whose string value is the owning region's id. Its presence marks a
    // TextDisplay as a region hologram for the nearby-entity sweeps and the orphan cleanup.
    private final NamespacedKey hologramKey;
    // Swapped as a whole by reloadConfig. RenderContext copies the current reference when it is
    // created, so one render uses a single config even if a reload lands mid-way.
    private volatile HologramConfig config;
    // Maps a region id to the UUID of its spawned TextDisplay. The entry is dropped when the chunk
    // unloads or the hologram is removed, and its key set drives the periodic refresh.
    private final Map<UUID, UUID> activeHolograms = new ConcurrentHashMap<>();
    private record SubzoneDisplay(TextDisplay entity, Subzone.Marker marker) {}
    // Maps a subzone id to its display and the marker it was spawned for. The stored marker lets
    // updates and removals tell whether the display still matches the zone's current marker.
    private final Map<UUID, SubzoneDisplay> subzoneHolograms = new ConcurrentHashMap<>();

    // Spawns or reuses the display for a subzone marker and sets its text on every call; zones
    // without a marker get nothing. If the marker has moved since spawning, the old entity is
    // removed through its own scheduler and a new one is spawned 1.6 blocks above the centre of
    // the new marker block, e.g. marker (10, 64, -3) gives (10.5, 65.6, -2.5).
    public void updateSubzoneHologram(World world, Subzone zone, String text) {
        Subzone.Marker marker = zone.marker();
        if (marker == null) return;
        SubzoneDisplay existing = subzoneHolograms.get(zone.id());
        if (existing != null && !existing.marker().equals(marker)) {
            schedulerAdapter.runAtEntity(existing.entity(), existing.entity()::remove);
            // The two-argument remove drops the entry only if it still holds this display, so a
            // replacement stored by another call is kept.
            subzoneHolograms.remove(zone.id(), existing);
            existing = null;
        }
        TextDisplay display = existing == null ? null : existing.entity();
        // A display that was removed or unloaded is no longer valid, so it is replaced rather than
        // updated.
        if (display == null || !display.isValid()) {
            display = world.spawn(new Location(world, marker.x() + 0.5, marker.y() + 1.6, marker.z() + 0.5), TextDisplay.class, d -> {
                // Not saved with the chunk, so it does not come back after a restart.
                d.setPersistent(false);
                d.setInvulnerable(true);
                d.setBillboard(config.billboard());
                d.setShadowed(config.shadowed());
                d.setAlignment(TextDisplay.TextAlignment.CENTER);
                d.setDefaultBackground(false);
            });
            subzoneHolograms.put(zone.id(), new SubzoneDisplay(display, marker));
        }
        // Text goes through the component parser and back to a legacy string before it is set.
        display.setText(TextUtil.legacy(TextUtil.component(text)));
        display.setSeeThrough(config.seeThrough());
    }

    // Removes the subzone display only when the stored marker equals the given one, so a call for
    // an outdated marker leaves the display spawned for the current marker alone. The map entry is
    // removed first, and the entity is removed only if it is still valid.
    public void removeSubzoneHologram(World world, java.util.UUID id, Subzone.Marker marker) {
        SubzoneDisplay display = subzoneHolograms.get(id);
        if (display != null && display.marker().equals(marker) && subzoneHolograms.remove(id, display) && display.entity().isValid()) {
            display.entity().remove();
        }
    }

    // Maps a region id to a fresh token while an update is scheduled but has not run. putIfAbsent
    // makes later calls skip until the task consumes its own token. If removeHologram or
    // onChunkUnload clears the entry, the scheduled task returns without rendering.
    private final Map<UUID, Object> pendingUpdates = new ConcurrentHashMap<>();
    // Snapshot of what was last applied to a region's display: its entity id, rendered lines, the
    // config instance used for styling and the target coordinates. It lets later renders skip
    // setters whose inputs have not changed.
    private record DisplayState(UUID entityId, List<String> lines, HologramConfig config, String worldName, double x, double y, double z) {}
    private final Map<UUID, DisplayState> displayStates = new ConcurrentHashMap<>();
    // Handle for the repeating refresh, or null while none is running. reload and shutdown cancel
    // it before restarting or tearing down.
    private SchedulerAdapter.ScheduledHandle periodicUpdateTask;

    public HologramManager(AxoProtectionBlock plugin, ConfigManager configManager, RegionManager regionManager,
                           ProtectionBlockManager protectionBlockManager, MessagesManager messagesManager,
                           SchedulerAdapter schedulerAdapter) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
        // The namespace is a fixed string, so the key does not depend on the plugin instance.
        this.hologramKey = new NamespacedKey("axoprotectionblock", "axo_hologram");
        // Defaults apply until reloadConfig reads the real section during initialize.
        this.config = HologramConfig.defaults();
    }

    // Loads config first. Only when holograms are enabled does it remove tagged displays whose
    // region no longer exists, render holograms in chunks that are already loaded as if each had
    // just loaded, and start the periodic refresh. When holograms are disabled it returns after
    // loading config, so no task starts.
    public void initialize() {
        reloadConfig();
        if (!config.enabled()) {
            return;
        }
        cleanupOrphanedEntities();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                onChunkLoad(chunk);
            }
        }
        startPeriodicUpdateTask();
    }

    // Reads the plural holograms section and falls back to the singular hologram section when the
    // plural one is absent. The new config object replaces the old one at once and affects renders
    // started afterwards.
    public void reloadConfig() {
        ConfigurationSection section = configManager.config().getConfigurationSection("holograms");
        if (section == null) {
            section = configManager.config().getConfigurationSection("hologram");
        }
        this.config = HologramConfig.fromConfiguration(section);
    }

    // Re-reads config and rebuilds holograms from it. The refresh task is cancelled first so it
    // can restart with the new interval. Subzone markers are refreshed for every region whatever
    // the enabled flag says. If holograms are now disabled, all region holograms are removed and
    // no task restarts. Otherwise active regions are re-rendered or removed, and inactive ones are
    // left as they are.
    public void reload() {
        reloadConfig();
        if (periodicUpdateTask != null) {
            periodicUpdateTask.cancel();
            periodicUpdateTask = null;
        }
        if (plugin.subzoneService() != null) {
            for (ProtectionRegion parent : regionManager.getAllRegions()) {
                for (Subzone zone : parent.getSubzones().zones()) {
                    plugin.subzoneService().refreshMarker(parent.getId(), zone.id());
                }
            }
        }
        if (!config.enabled()) {
            removeAll();
            return;
        }
        startPeriodicUpdateTask();
        for (ProtectionRegion region : regionManager.getAllRegions()) {
            if (region.isActive()) {
                if (region.isHologramEnabled() && isHologramEnabledForRegion(region)) {
                    createOrUpdateHologram(region);
                } else {
                    removeHologram(region);
                }
            }
        }
    }

    public HologramConfig config() { return config; }
    public boolean isEnabled() { return config.enabled(); }

    // A region qualifies only if holograms are on globally and the region is active with its own
    // hologram flag set. After that, a block type whose hologram section is configured decides
    // with its enabled flag. A type without such a section, or no type at all, defaults to
    // showing.
    public boolean isHologramEnabledForRegion(ProtectionRegion region) {
        if (!config.enabled() || region == null || !region.isActive() || !region.isHologramEnabled()) return false;
        if (protectionBlockManager != null) {
            Optional<ProtectionBlockType> typeOpt = protectionBlockManager.findType(region);
            if (typeOpt.isPresent()) {
                ProtectionBlockType type = typeOpt.get();
                if (type.hologram().configured()) {
                    return type.hologram().enabled();
                }
            }
        }
        return true;
    }

    // Both creation entry points go straight to updateHologram, which spawns a display when none
    // exists.
    public void createHologram(ProtectionRegion region) { updateHologram(region); }
    public void createOrUpdateHologram(ProtectionRegion region) { createHologram(region); }

    // Schedules a render at the protector's location. Regions that are globally disabled, inactive
    // or have holograms off are removed at once instead. If an update for the region is already
    // queued, this call does nothing, because the queued task reads fresh region data when it
    // runs. An unloaded world ends the call without touching existing holograms.
    public void updateHologram(ProtectionRegion region) {
        if (region == null) {
            return;
        }
        if (!config.enabled() || !region.isActive() || !region.isHologramEnabled()) {
            removeHologram(region);
            return;
        }
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }
        UUID regionId = region.getId();
        Object token = new Object();
        if (pendingUpdates.putIfAbsent(regionId, token) != null) {
            return;
        }
        Location anchor = new Location(world, region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
        // Runs through the scheduler for the protector's location, so the entity work that follows
        // happens there.
        schedulerAdapter.runAtLocation(anchor, () -> {
            // Returns if the token was cleared or replaced in the meantime, for example by
            // removeHologram or a chunk unload, so a cancelled update never respawns the hologram.
            if (!pendingUpdates.remove(regionId, token)) {
                return;
            }
            // Re-reads the region so the render uses its state at run time. Without a region
            // manager, the captured object is used.
            ProtectionRegion current = regionManager == null ? region : regionManager.getRegionById(regionId).orElse(null);
            // The region was deleted while queued, so its tracking is dropped and the known entity
            // is removed through its own scheduler.
            if (current == null) {
                UUID entityId = activeHolograms.remove(regionId);
                Entity entity = entityId == null ? null : Bukkit.getEntity(entityId);
                if (entity != null) {
                    schedulerAdapter.runAtEntity(entity, entity::remove);
                }
                displayStates.remove(regionId);
                return;
            }
            // x >> 4 is the chunk coordinate, e.g. 17 >> 4 = 1 and -1 >> 4 = -1. If the protector
            // moved to another world or chunk since scheduling, the work is re-dispatched at the
            // new location instead of being done here.
            if (!current.getWorldName().equals(world.getName())
                    || (current.getProtectorX() >> 4) != (anchor.getBlockX() >> 4)
                    || (current.getProtectorZ() >> 4) != (anchor.getBlockZ() >> 4)) {
                updateHologram(current);
                return;
            }
            RenderContext context = new RenderContext(current);
            if (!context.enabled()) {
                removeHologram(current);
                return;
            }
            // When the protector chunk is unloaded, tracking is dropped without spawning;
            // onChunkLoad renders again when the chunk returns.
            if (!world.isChunkLoaded(current.getProtectorX() >> 4, current.getProtectorZ() >> 4)) {
                activeHolograms.remove(regionId);
                displayStates.remove(regionId);
                return;
            }
            spawnOrUpdateAtLocation(context, getHologramLocation(context, world));
        });
    }

    // Clears pending, cached and tracked state at once so any queued update bails out. Then, at
    // the hologram's location, it removes the tracked entity and sweeps for strays. The sweep box
    // reaches 2 blocks out sideways and 4 blocks up and down from a point 2 above the protector.
    // It removes tagged displays for this region, displays with an unreadable tag and displays
    // whose region no longer exists.
    public void removeHologram(ProtectionRegion region) {
        if (region == null) {
            return;
        }
        UUID regionId = region.getId();
        pendingUpdates.remove(regionId);
        displayStates.remove(regionId);
        UUID entityId = activeHolograms.remove(regionId);
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }
        final Location loc = getHologramLocation(region, world);
        schedulerAdapter.runAtLocation(loc, () -> {
            if (entityId != null) {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity != null) {
                    entity.remove();
                }
            }
            // The area sweep needs the chunk loaded, so it is skipped otherwise.
            if (!world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                return;
            }
            Location searchCenter = new Location(world, region.getProtectorX() + 0.5, region.getProtectorY() + 2.0, region.getProtectorZ() + 0.5);
            for (Entity entity : world.getNearbyEntities(searchCenter, 2.0, 4.0, 2.0)) {
                if (entity instanceof TextDisplay textDisplay && textDisplay.getPersistentDataContainer().has(hologramKey, PersistentDataType.STRING)) {
                    UUID tagId = getRegionIdFromHologram(textDisplay);
                    if (tagId == null || tagId.equals(regionId) || (regionManager != null && regionManager.getRegionById(tagId).isEmpty())) {
                        textDisplay.remove();
                    }
                }
            }
        });
    }

    // Applies the region's current hologram flag; it does not flip the flag itself.
    public void toggleHologram(ProtectionRegion region) {
        if (region == null) return;
        if (region.isHologramEnabled()) createOrUpdateHologram(region);
        else removeHologram(region);
    }

    // Renders holograms for protectors in the loaded chunk whose hologram flag is set. The
    // remaining checks happen in updateHologram.
    public void onChunkLoad(Chunk chunk) {
        if (config.enabled() && chunk != null) {
            int cx = chunk.getX();
            int cz = chunk.getZ();
            String worldName = chunk.getWorld().getName();
            for (ProtectionRegion region : regionManager.getRegionsByProtectorChunk(worldName, cx, cz)) {
                if (region.isHologramEnabled()) {
                    createHologram(region);
                }
            }
        }
    }

    // Forgets every hologram whose protector is in the unloading chunk and removes its entity
    // directly. Unlike onChunkLoad, this runs even when holograms are disabled.
    public void onChunkUnload(Chunk chunk) {
        if (chunk == null) return;
        int cx = chunk.getX();
        int cz = chunk.getZ();
        String worldName = chunk.getWorld().getName();
        for (ProtectionRegion region : regionManager.getRegionsByProtectorChunk(worldName, cx, cz)) {
            pendingUpdates.remove(region.getId());
            displayStates.remove(region.getId());
            UUID entityId = activeHolograms.remove(region.getId());
            if (entityId != null) {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity != null) {
                    entity.remove();
                }
            }
        }
    }

    // Returns null for an entity with no tag, a blank value or text that is not a UUID. Every
    // sweep in this class treats null as an orphan and deletes it.
    public UUID getRegionIdFromHologram(Entity entity) {
        if (entity == null) return null;
        String idString = entity.getPersistentDataContainer().get(hologramKey, PersistentDataType.STRING);
        if (idString == null || idString.isBlank()) return null;
        try {
            return UUID.fromString(idString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Drops all region hologram state and removes tracked entities directly, without scheduling.
    // Subzone displays are left alone.
    public void removeAll() {
        pendingUpdates.clear();
        displayStates.clear();
        for (Map.Entry<UUID, UUID> entry : activeHolograms.entrySet()) {
            UUID entityId = entry.getValue();
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) {
                entity.remove();
            }
        }
        activeHolograms.clear();
    }

    // Tears down subzone displays first. Without Folia they are removed directly; on Folia each is
    // scheduled on its entity only while the plugin is still enabled, and otherwise just
    // forgotten. Then the refresh task stops, tracked region holograms are removed, and a world
    // scan deletes tagged displays whose region no longer exists.
    public void shutdown() {
        for (SubzoneDisplay display : subzoneHolograms.values()) {
            if (!schedulerAdapter.isFoliaAvailable()) {
                display.entity().remove();
            } else if (plugin.isEnabled()) {
                schedulerAdapter.runAtEntity(display.entity(), display.entity()::remove);
            }
        }
        subzoneHolograms.clear();
        if (periodicUpdateTask != null) {
            periodicUpdateTask.cancel();
            periodicUpdateTask = null;
        }
        removeAll();
        cleanupOrphanedEntities();
    }

    // Reuses, adopts or spawns the display for a region at loc. A tracked entity that is still
    // valid and has not moved to another chunk is updated in place. Otherwise tracking is dropped
    // and, if the protector block still resolves to this region, nearby tagged displays are
    // scanned. The first valid one for this region is adopted and duplicates and orphans are
    // removed. A new display is spawned only when none was adopted.
    private void spawnOrUpdateAtLocation(RenderContext context, Location loc) {
        ProtectionRegion region = context.region;
        World world = loc.getWorld();
        if (world == null) {
            return;
        }
        UUID existingId = activeHolograms.get(region.getId());
        if (existingId != null) {
            Entity existing = Bukkit.getEntity(existingId);
            DisplayState state = displayStates.get(region.getId());
            // Counts as moved when the cached position is in another world or chunk than loc; a
            // move inside the same chunk is handled by the teleport in applyDisplayProperties.
            // Flooring before the cast keeps negative coordinates in the right chunk: -0.5 floors
            // to -1, chunk -1, where a plain cast would give 0.
            boolean moved = state != null && (!state.worldName().equals(world.getName())
                    || (int) Math.floor(state.x()) >> 4 != loc.getBlockX() >> 4
                    || (int) Math.floor(state.z()) >> 4 != loc.getBlockZ() >> 4);
            // A moved entity is removed through its own scheduler. A missing or invalid one falls
            // through to be replaced.
            if (moved && existing != null) {
                schedulerAdapter.runAtEntity(existing, existing::remove);
            } else if (existing instanceof TextDisplay textDisplay && textDisplay.isValid()) {
                applyDisplayProperties(textDisplay, context, loc);
                return;
            }
            activeHolograms.remove(region.getId(), existingId);
            displayStates.remove(region.getId());
        }
        // Stops when the block at the protector coordinates no longer maps to this region, so no
        // hologram is spawned over a broken or replaced protector.
        if (regionManager != null) {
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            ProtectionRegion atBlock = regionManager.getRegionByProtector(block).orElse(null);
            if (atBlock == null || !atBlock.getId().equals(region.getId())) {
                return;
            }
        }
        TextDisplay matchedDisplay = null;
        Location searchCenter = new Location(world, region.getProtectorX() + 0.5, region.getProtectorY() + 2.0, region.getProtectorZ() + 0.5);
        // Uses the same search box as removeHologram. Tagged displays for other regions that still
        // exist are kept.
        for (Entity entity : world.getNearbyEntities(searchCenter, 2.0, 4.0, 2.0)) {
            if (entity instanceof TextDisplay textDisplay && textDisplay.getPersistentDataContainer().has(hologramKey, PersistentDataType.STRING)) {
                UUID tagId = getRegionIdFromHologram(textDisplay);
                if (tagId != null && tagId.equals(region.getId())) {
                    if (matchedDisplay == null && textDisplay.isValid()) {
                        matchedDisplay = textDisplay;
                    } else {
                        textDisplay.remove();
                    }
                } else if (tagId == null || (regionManager != null && regionManager.getRegionById(tagId).isEmpty())) {
                    textDisplay.remove();
                }
            }
        }
        if (matchedDisplay != null && matchedDisplay.isValid()) {
            applyDisplayProperties(matchedDisplay, context, loc);
            activeHolograms.put(region.getId(), matchedDisplay.getUniqueId());
            return;
        }
        try {
            // The tag, non-persistence and display properties are set in the spawn callback, which
            // Bukkit runs before the entity is added to the world.
            TextDisplay display = world.spawn(loc, TextDisplay.class, e -> {
                e.getPersistentDataContainer().set(hologramKey, PersistentDataType.STRING, region.getId().toString());
                e.setPersistent(false);
                applyDisplayProperties(e, context, loc);
            });
            activeHolograms.put(region.getId(), display.getUniqueId());
        } catch (Exception e) {
            displayStates.remove(region.getId());
            plugin.getLogger().warning("No se pudo generar el holograma para la protección " + region.getId() + ": " + e.getMessage());
        }
    }

    // Applies only what changed since the last render of this same entity; the cache is ignored if
    // it belongs to another entity id. Text is reset when the rendered lines differ. Style is
    // reapplied when the config is a different instance, since the comparison is by reference. The
    // entity teleports only when the target differs and it is more than about 0.03 blocks away
    // (distance squared above 0.001). The new state is always stored.
    private void applyDisplayProperties(TextDisplay display, RenderContext context, Location targetLoc) {
        UUID regionId = context.region.getId();
        DisplayState previous = displayStates.get(regionId);
        if (previous != null && !previous.entityId().equals(display.getUniqueId())) {
            previous = null;
        }

        List<String> lines = formatLines(context);
        if (previous == null || !previous.lines().equals(lines)) {
            display.setText(TextUtil.legacy(buildComponent(lines)));
        }

        HologramConfig settings = context.settings;
        if (previous == null || previous.config() != settings) {
            display.setBillboard(settings.billboard());
            display.setShadowed(settings.shadowed());
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setDefaultBackground(false);
            display.setBackgroundColor(settings.resolvedBackgroundColor());
            display.setViewRange(settings.resolvedViewRange());
            display.setSeeThrough(settings.seeThrough());
        }

        if (previous == null
                || previous.x() != targetLoc.getX()
                || previous.y() != targetLoc.getY()
                || previous.z() != targetLoc.getZ()) {
            // No teleport across worlds; spawnOrUpdateAtLocation already treats a world change as
            // a move and replaces the entity.
            if (display.isValid()
                    && display.getWorld().equals(targetLoc.getWorld())
                    && display.getLocation().distanceSquared(targetLoc) > 0.001) {
                display.teleport(targetLoc);
            }
        }

        displayStates.put(regionId, new DisplayState(
                display.getUniqueId(),
                lines,
                settings,
                targetLoc.getWorld().getName(),
                targetLoc.getX(),
                targetLoc.getY(),
                targetLoc.getZ()));
    }

    // Public render of a region's full hologram text, built with the current config.
    public Component buildComponent(ProtectionRegion region) {
        return buildComponent(formatLines(new RenderContext(region)));
    }

    private List<String> formatLines(RenderContext context) {
        return resolveLines(context).stream().map(context::applyPlaceholders).toList();
    }

    // Joins parsed lines with newline components, with none before the first line. An empty list
    // gives an empty component.
    private Component buildComponent(List<String> lines) {
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            Component lineComp = TextUtil.component(lines.get(i));
            if (i > 0) {
                result = result.append(Component.newline());
            }
            result = result.append(lineComp);
        }
        return result;
    }

    // True only when a rent manager exists and reports itself enabled.
    public boolean isRentSystemEnabled() {
        return plugin != null && plugin.rentManager() != null && plugin.rentManager().enabled();
    }

    // With rentOnlyIfRented set, rent lines show only for regions the rent manager reports as
    // rented. RenderContext.shouldShowRent makes the same choice from the record's active flag
    // instead.
    public boolean shouldShowRent(ProtectionRegion region) {
        if (!isRentSystemEnabled() || region == null) return false;
        if (config.rentOnlyIfRented()) {
            return plugin.rentManager().isRented(region.getId());
        }
        return true;
    }

    public List<String> resolveLines(ProtectionRegion region) {
        return resolveLines(new RenderContext(region));
    }

    // Base lines come from the block type's custom lines, then the config lines, then the
    // defaults, and an empty list falls through at each step. Rent lines follow the same order,
    // but only null falls through, so an empty custom list disables them. Lines containing
    // %expiration% are dropped when rent is hidden. A line containing %rent_lines% is replaced by
    // the rent lines, or dropped when rent is hidden.
    private List<String> resolveLines(RenderContext context) {
        List<String> baseLines = null;
        List<String> rentLines = null;
        if (context.type != null) {
            if (context.type.hologram().hasCustomLines()) {
                baseLines = context.type.hologram().lines();
            }
            if (context.type.hologram().hasCustomRentLines()) {
                rentLines = context.type.hologram().rentLines();
            }
        }
        if (baseLines == null || baseLines.isEmpty()) {
            baseLines = context.settings.lines();
        }
        if (baseLines == null || baseLines.isEmpty()) {
            baseLines = HologramConfig.DEFAULT_LINES;
        }
        if (rentLines == null) {
            rentLines = context.settings.rentLines();
        }
        if (rentLines == null) {
            rentLines = HologramConfig.DEFAULT_RENT_LINES;
        }
        boolean showRent = context.shouldShowRent();
        List<String> result = new ArrayList<>();
        for (String line : baseLines) {
            if (!showRent && line != null && line.contains("%expiration%")) {
                continue;
            }
            if (line != null && line.contains("%rent_lines%")) {
                if (showRent) {
                    result.addAll(rentLines);
                }
            } else {
                result.add(line);
            }
        }
        // When rent is shown and no %expiration% line is left, the rent lines are inserted after
        // the last meaningful line. E.g. base [title, Owner: %owner%, blank, Click to manage] with
        // rent lines [Expires: %expiration%] gives [title, owner, Expires, blank, Click to
        // manage].
        if (showRent && !rentLines.isEmpty() && !hasExpirationPlaceholder(result)) {
            int insertIndex = findRentInsertIndex(result);
            result.addAll(insertIndex, rentLines);
        }
        return result;
    }

    private boolean hasExpirationPlaceholder(List<String> lines) {
        for (String line : lines) {
            if (line != null && line.contains("%expiration%")) {
                return true;
            }
        }
        return false;
    }

    // Scans backwards past null lines, blank lines and click prompts (any line containing clic or
    // click, ignoring case) and returns the index just after the first other line. If every line
    // is skipped, it returns the list size, which means the end.
    private int findRentInsertIndex(List<String> lines) {
        if (lines.isEmpty()) return 0;
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line == null) continue;
            String trimmed = line.trim().toLowerCase();
            if (trimmed.isEmpty()) continue;
            if (trimmed.contains("clic") || trimmed.contains("click")) continue;
            return i + 1;
        }
        return lines.size();
    }

    // Fills placeholders in any text for a region. Null text gives an empty string, and blank text
    // or a null region returns the text unchanged.
    public String applyPlaceholders(String text, ProtectionRegion region) {
        if (text == null || text.isBlank() || region == null) return text == null ? "" : text;
        return new RenderContext(region).applyPlaceholders(text);
    }

    // Per-render snapshot of the region, its block type, the config and the rent manager. Values
    // needed while formatting lines are computed at most once: the rent record, the expiration
    // text and the member and co-owner counts are filled lazily and reused for every line.
    private final class RenderContext {
        private final ProtectionRegion region;
        private final ProtectionBlockType type;
        private final HologramConfig settings = config;
        private final RentManager rent = plugin == null ? null : plugin.rentManager();
        private final boolean rentEnabled = rent != null && rent.enabled();
        private RentRecord rentRecord;
        /**
         * A separate flag is needed because a null record is a valid cached result and must not
         * trigger another lookup.
         */
        private boolean rentRecordResolved;
        private String expiration;
        private Integer membersCount;
        private Integer coownersCount;

        private RenderContext(ProtectionRegion region) {
            this.region = region;
            this.type = protectionBlockManager == null || region == null ? null : protectionBlockManager.findType(region).orElse(null);
        }

        /**
         * Same rule as isHologramEnabledForRegion but checked against the captured config and
         * type, so the decision matches the config used to render.
         */
        private boolean enabled() {
            return settings.enabled()
                    && region.isActive()
                    && region.isHologramEnabled()
                    && (type == null || !type.hologram().configured() || type.hologram().enabled());
        }

        private RentRecord rentRecord() {
            if (!rentRecordResolved) {
                rentRecord = rentEnabled && region != null ? rent.record(region.getId()) : null;
                rentRecordResolved = true;
            }
            return rentRecord;
        }

        /**
         * Rent shows whenever the rent system is on, unless rentOnlyIfRented is set; then the
         * record must exist and be active.
         */
        private boolean shouldShowRent() {
            if (!rentEnabled || region == null) return false;
            if (!settings.rentOnlyIfRented()) return true;
            RentRecord record = rentRecord();
            return record != null && record.active();
        }

        private String expiration() {
            if (expiration == null) {
                expiration = resolveExpiration(region, rent, rentEnabled, rentRecord());
            }
            return expiration;
        }

        /**
         * Fills the fixed placeholders first, then the counts and expiration only when the text
         * contains them, so member lists and rent data are read only if a line needs them. The
         * display name is the block display name if it is not blank, else a non-blank alias, else
         * Protección. %block% and %block_type% fall back to the region's material name when the
         * type id is empty or no type is found.
         */
        private String applyPlaceholders(String text) {
            if (text == null || text.isBlank() || region == null) return text == null ? "" : text;
            String displayName = "Protección";
            String blockAlias = "";
            String blockId = "";
            if (type != null) {
                blockAlias = type.alias();
                blockId = type.id();
                if (type.blockData() != null && type.blockData().displayName() != null && !type.blockData().displayName().isBlank()) {
                    displayName = type.blockData().displayName();
                } else if (!type.alias().isBlank()) {
                    displayName = type.alias();
                }
            }
            if (blockId.isEmpty() && region.getProtectionBlockMaterial() != null) {
                blockId = region.getProtectionBlockMaterial().name();
            }
            text = text
                    .replace("%owner%", region.getOwnerName())
                    .replace("%player%", region.getOwnerName())
                    .replace("%name%", region.getName())
                    .replace("%region%", region.getName())
                    .replace("%world%", region.getWorldName())
                    .replace("%display_name%", displayName)
                    .replace("%alias%", blockAlias)
                    .replace("%block_type%", blockId)
                    .replace("%block%", blockId)
                    .replace("%material%", region.getProtectionBlockMaterial() != null ? region.getProtectionBlockMaterial().name() : "")
                    .replace("%x_radius%", Integer.toString(region.getXRadius()))
                    .replace("%y_radius%", Integer.toString(region.getYRadius()))
                    .replace("%z_radius%", Integer.toString(region.getZRadius()))
                    .replace("%radius%", Integer.toString(region.getRadius()))
                    .replace("%x%", Integer.toString(region.getProtectorX()))
                    .replace("%y%", Integer.toString(region.getProtectorY()))
                    .replace("%z%", Integer.toString(region.getProtectorZ()));
            if (text.contains("%members_count%")) {
                if (membersCount == null) {
                    membersCount = region.getMembers().size();
                }
                text = text.replace("%members_count%", membersCount.toString());
            }
            if (text.contains("%coowners_count%")) {
                if (coownersCount == null) {
                    coownersCount = region.getCoOwners().size();
                }
                text = text.replace("%coowners_count%", coownersCount.toString());
            }
            if (text.contains("%expiration%")) {
                text = text.replace("%expiration%", expiration());
            }
            return text.replace("%hologram_status%", region.isHologramEnabled() ? "&aActivado" : "&cDesactivado");
        }
    }

    // Looks up the rent record directly and gives the same result as a RenderContext, without
    // caching.
    public String resolveExpiration(ProtectionRegion region) {
        RentManager rent = plugin == null ? null : plugin.rentManager();
        boolean enabled = rent != null && rent.enabled();
        RentRecord record = enabled && region != null ? rent.record(region.getId()) : null;
        return resolveExpiration(region, rent, enabled, record);
    }

    // A null plugin or region gives Permanente. With rent on, the result is the remaining time
    // formatted by the rent manager when the record exists, is not listed and has not expired.
    // Otherwise it is En alquiler for a listed record and No alquilado for anything else,
    // including an expired record. With rent off, it is Deuda pendiente when tax tracking is on
    // and the region's tax record is in debt, otherwise Permanente.
    private String resolveExpiration(ProtectionRegion region, RentManager rent, boolean rentEnabled, RentRecord record) {
        if (plugin == null || region == null) return "Permanente";
        if (rentEnabled) {
            long now = System.currentTimeMillis();
            if (record != null && record.expiresAt() > now && !record.listed()) {
                return rent.formatDuration(record.expiresAt() - now);
            }
            return record != null && record.listed() ? "&eEn alquiler" : "&7No alquilado";
        }
        if (plugin.taxManager() != null && plugin.taxManager().enabled()) {
            TaxRecord taxRecord = plugin.taxManager().recordFor(region.getId());
            if (taxRecord != null && taxRecord.status() == TaxStatus.DEBT) {
                return "&cDeuda pendiente";
            }
        }
        return "Permanente";
    }

    private Location getHologramLocation(ProtectionRegion region, World world) {
        return getHologramLocation(new RenderContext(region), world);
    }

    // Centres the hologram on the protector block and raises it by the type's custom height offset
    // when set, else by the config offset. E.g. protector (100, 64, -20) with offset 2.5 gives
    // (100.5, 66.5, -19.5).
    private Location getHologramLocation(RenderContext context, World world) {
        ProtectionRegion region = context.region;
        double offset = context.settings.heightOffset();
        if (context.type != null && context.type.hologram().hasCustomHeightOffset()) {
            offset = context.type.hologram().heightOffset();
        }
        return new Location(world, region.getProtectorX() + 0.5, region.getProtectorY() + offset, region.getProtectorZ() + 0.5);
    }

    // Scans every TextDisplay in every world and removes tagged ones whose tag is unreadable or
    // whose region no longer exists. Untagged displays, including subzone displays, are left
    // alone.
    private void cleanupOrphanedEntities() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntitiesByClass(TextDisplay.class)) {
                if (entity.getPersistentDataContainer().has(hologramKey, PersistentDataType.STRING)) {
                    UUID regId = getRegionIdFromHologram(entity);
                    if (regId == null || regionManager.getRegionById(regId).isEmpty()) {
                        entity.remove();
                    }
                }
            }
        }
    }

    // Re-renders every tracked region every interval seconds, with the first run after one
    // interval; zero or a negative interval disables it. The task body only reads maps and calls
    // updateHologram, which queues the entity work at each protector's location. Ids whose region
    // no longer exists are skipped, and their entries stay in place.
    private void startPeriodicUpdateTask() {
        int interval = config.updateIntervalSeconds();
        if (interval <= 0) return;
        this.periodicUpdateTask = schedulerAdapter.runAsyncAtFixedRate(() -> {
            if (!config.enabled() || activeHolograms.isEmpty()) {
                return;
            }
            for (UUID regionId : activeHolograms.keySet()) {
                regionManager.getRegionById(regionId).ifPresent(this::updateHologram);
            }
        }, interval, interval, TimeUnit.SECONDS);
    }

}
