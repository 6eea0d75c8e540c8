/*
 * Keeps a non-persistent TextDisplay hologram above each active region's protector block and
 * records which entity belongs to which region in activeHolograms. Create, update and chunk-load
 * requests add the region id to pendingSpawns and schedule spawnOrUpdateAtLocation at the hologram
 * location. That task consumes the mark, revalidates the region, reuses or deletes tagged displays
 * nearby, and spawns a display only when none is left. removeHologram clears the mark straight
 * away, so any spawn already queued aborts. The text is built from resolveLines, then
 * applyPlaceholders on each line, with the lines joined by newlines; shutdown stops the periodic
 * refresh and deletes the holograms.
 */
package org.bralevan.axoprotectionblock.hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import org.bralevan.axoprotectionblock.rent.RentRecord;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.tax.TaxRecord;
import org.bralevan.axoprotectionblock.tax.TaxStatus;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

/**
 * Gestión de hologramas basados en Entidades TextDisplay.
 *
 * <p>Diseño:
 * <ul>
 *   <li>Los hologramas no son persistentes; se regeneran al cargar el chunk.</li>
 *   <li>Genera/actualiza/elimina holograma efímero por región activa.</li>
 *   <li>Diferencia por persistent data {@link #hologramKey} para saneamiento de basura.</li>
 *   <li>Programa las operaciones por ubicación mediante SchedulerAdapter y reacciona a chunk load/unload.</li>
 *   <li>Respeta hologramEnabled por bloque y por región.</li>
 * </ul>
 * </p>
 */
public final class HologramManager {
    private final AxoProtectionBlock plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * PDC tag holding the owning region's UUID as a string; its presence is what marks an entity
     * as one of these holograms during cleanup and matching.
     */
    private final NamespacedKey hologramKey;

    /**
     * Volatile because the async periodic task reads it while reloadConfig swaps in a whole new
     * snapshot.
     */
    private volatile HologramConfig config;
    /**
     * Region UUID to TextDisplay entity UUID; concurrent because the async periodic task iterates
     * the keys while scheduled tasks add and remove entries.
     */
    private final Map<UUID, UUID> activeHolograms = new ConcurrentHashMap<>();
    /**
     * Region ids with a queued spawn. spawnOrUpdateAtLocation proceeds only if it can remove the
     * id, so a second queued task for the same region exits early, and deleting the id cancels a
     * pending spawn.
     */
    private final Set<UUID> pendingSpawns = ConcurrentHashMap.newKeySet();
    /**
     * Stays null before initialize, when holograms are disabled, or when the interval is zero or
     * less; shutdown checks for null before cancelling.
     */
    private SchedulerAdapter.ScheduledHandle periodicUpdateTask;

    public HologramManager(
        AxoProtectionBlock plugin,
        ConfigManager configManager,
        RegionManager regionManager,
        ProtectionBlockManager protectionBlockManager,
        MessagesManager messagesManager,
        SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
        // Fixed namespace and key; changing either would leave displays tagged under the old key
        // unrecognised by every scan and cleanup here.
        this.hologramKey = new NamespacedKey("axoprotectionblock", "axo_hologram");
        // Defaults apply until reloadConfig reads the "holograms" section.
        this.config = HologramConfig.defaults();
    }

    public void initialize() {
        // Order matters: read config, purge orphans from earlier runs, treat every already loaded
        // chunk as newly loaded (no load event will arrive for them), then start the refresh. When
        // disabled it returns before starting the task.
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

    public void reloadConfig() {
        this.config = HologramConfig.fromConfiguration(configManager.config().getConfigurationSection("holograms"));
    }

    /**
     * Unlike initialize, this neither rescans loaded chunks nor starts the periodic task.
     * Disabling removes the tracked holograms, and inactive regions are skipped, so their displays
     * are left as they are.
     */
    public void reload() {
        reloadConfig();
        if (!config.enabled()) {
            removeAll();
            return;
        }

        for (ProtectionRegion region : regionManager.getAllRegions()) {
            if (region.isActive()) {
                if (region.isHologramEnabled()) {
                    // Schedules nothing if the protector's chunk is not loaded; onChunkLoad covers
                    // that case later.
                    createOrUpdateHologram(region);
                } else {
                    removeHologram(region);
                }
            }
        }
    }

    public HologramConfig config() {
        return config;
    }

    public boolean isEnabled() {
        return config.enabled();
    }

    /**
     * The per-type switch can only veto, and only when the type sets it explicitly. Example: a
     * type configured with enabled=false gives false even for a region with holograms on, while a
     * region with no matching type passes on the global and region flags alone.
     */
    public boolean isHologramEnabledForRegion(ProtectionRegion region) {
        if (!config.enabled() || region == null || !region.isActive() || !region.isHologramEnabled()) {
            return false;
        }
        
        if (protectionBlockManager != null) {
            Optional<ProtectionBlockType> typeOpt = protectionBlockManager.findType(region);
            if (typeOpt.isPresent()) {
                ProtectionBlockType type = typeOpt.get();
                if (type.hologram().configured() && !type.hologram().enabled()) {
                    return false;
                }
            }
        }
        
        return true;
    }

    public void createHologram(ProtectionRegion region) {
        if (!isHologramEnabledForRegion(region)) {
            return;
        }

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;

        // Arithmetic shift by 4 turns a block coordinate into a chunk coordinate, flooring
        // negatives: x=33 gives chunk 2, x=-1 gives chunk -1.
        int chunkX = region.getProtectorX() >> 4;
        int chunkZ = region.getProtectorZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }

        // Marked before scheduling so the task passes its pending check; a removeHologram that
        // runs in between cancels it.
        pendingSpawns.add(region.getId());
        Location loc = getHologramLocation(region, world);
        schedulerAdapter.runAtLocation(loc, () -> spawnOrUpdateAtLocation(region, loc));
    }

    public void createOrUpdateHologram(ProtectionRegion region) {
        createHologram(region);
    }

    /**
     * Fast path edits the tracked entity's text in place. Otherwise it marks the region pending
     * and runs the full spawn path inside the same scheduled task. A region that no longer
     * qualifies is removed instead.
     */
    public void updateHologram(ProtectionRegion region) {
        if (region == null) return;

        if (!isHologramEnabledForRegion(region)) {
            removeHologram(region);
            return;
        }

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;

        Location loc = getHologramLocation(region, world);
        schedulerAdapter.runAtLocation(loc, () -> {
            UUID entityId = activeHolograms.get(region.getId());
            if (entityId != null) {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity instanceof TextDisplay textDisplay && textDisplay.isValid()) {
                    textDisplay.text(buildComponent(region));
                    return;
                }
            }
            pendingSpawns.add(region.getId());
            spawnOrUpdateAtLocation(region, loc);
        });
    }

    public void removeHologram(ProtectionRegion region) {
        if (region == null) return;

        UUID regionId = region.getId();
        // Pending mark and map entry are cleared at once on the calling thread, so a queued spawn
        // aborts even though entity deletion is deferred to the location's scheduler.
        pendingSpawns.remove(regionId);
        UUID entityId = activeHolograms.remove(regionId);
        World world = Bukkit.getWorld(region.getWorldName());
        // With the world unloaded, the map entry is already gone but no entity removal is
        // scheduled.
        if (world == null) return;

        Location loc = getHologramLocation(region, world);
        schedulerAdapter.runAtLocation(loc, () -> {
            // Eliminar por UUID mapeado
            if (entityId != null) {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity != null) {
                    entity.remove();
                }
            }

            // Escaneo de seguridad para asegurar que no queden duplicados o huérfanos
            if (world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                // Same 1.5 by 2.0 by 1.5 search box as the spawn scan, so both see the same
                // candidates around the hologram location.
                for (Entity nearby : world.getNearbyEntities(loc, 1.5, 2.0, 1.5)) {
                    if (nearby instanceof TextDisplay textDisplay && 
                        textDisplay.getPersistentDataContainer().has(hologramKey, PersistentDataType.STRING)) {
                        
                        UUID tagId = getRegionIdFromHologram(textDisplay);
                        // Deletes tagged displays of this region, displays with an unreadable tag,
                        // and displays pointing at a region the manager no longer knows; displays
                        // of other existing regions stay.
                        if (tagId == null || tagId.equals(regionId) || (regionManager != null && regionManager.getRegionById(tagId).isEmpty())) {
                            textDisplay.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts on the flag's current value rather than flipping it, so it applies whatever state the
     * region already holds.
     */
    public void toggleHologram(ProtectionRegion region) {
        if (region == null) return;
        if (region.isHologramEnabled()) {
            createOrUpdateHologram(region);
        } else {
            removeHologram(region);
        }
    }

    public void onChunkLoad(Chunk chunk) {
        // Linear pass over every region on each chunk load; the world name comparison ignores
        // case, and the per-type switch is checked later inside spawnOrUpdateAtLocation.
        if (!config.enabled() || chunk == null) return;
        int cx = chunk.getX();
        int cz = chunk.getZ();
        String worldName = chunk.getWorld().getName();

        for (ProtectionRegion region : regionManager.getAllRegions()) {
            if (!region.isActive()) continue;
            if (!region.isHologramEnabled()) continue;
            if (!region.getWorldName().equalsIgnoreCase(worldName)) continue;

            int rChunkX = region.getProtectorX() >> 4;
            int rChunkZ = region.getProtectorZ() >> 4;
            if (rChunkX == cx && rChunkZ == cz) {
                pendingSpawns.add(region.getId());
                Location loc = getHologramLocation(region, chunk.getWorld());
                schedulerAdapter.runAtLocation(loc, () -> spawnOrUpdateAtLocation(region, loc));
            }
        }
    }

    /**
     * Runs even when holograms are disabled and checks neither the active nor the hologram flag,
     * so any tracked display whose protector lies in this chunk is dropped from the map and
     * removed.
     */
    public void onChunkUnload(Chunk chunk) {
        if (chunk == null) return;
        int cx = chunk.getX();
        int cz = chunk.getZ();
        String worldName = chunk.getWorld().getName();

        for (ProtectionRegion region : regionManager.getAllRegions()) {
            if (!region.getWorldName().equalsIgnoreCase(worldName)) continue;

            int rChunkX = region.getProtectorX() >> 4;
            int rChunkZ = region.getProtectorZ() >> 4;
            if (rChunkX == cx && rChunkZ == cz) {
                UUID entityId = activeHolograms.remove(region.getId());
                if (entityId != null) {
                    Entity entity = Bukkit.getEntity(entityId);
                    if (entity != null) {
                        entity.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns null for a missing, blank or non-UUID tag value; callers treat null as an orphan to
     * delete.
     */
    public UUID getRegionIdFromHologram(Entity entity) {
        if (entity == null) return null;
        String idString = entity.getPersistentDataContainer().get(hologramKey, PersistentDataType.STRING);
        if (idString == null || idString.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(idString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Removes only tracked entities, synchronously on the calling thread; untracked tagged
     * displays are left for cleanupOrphanedEntities.
     */
    public void removeAll() {
        for (Map.Entry<UUID, UUID> entry : activeHolograms.entrySet()) {
            UUID entityId = entry.getValue();
            Entity entity = Bukkit.getEntity(entityId);
            if (entity != null) {
                entity.remove();
            }
        }
        activeHolograms.clear();
    }

    public void shutdown() {
        // The periodic refresh is cancelled before the map is cleared. The final orphan scan
        // deletes only displays with unreadable tags or unknown regions.
        if (periodicUpdateTask != null) {
            periodicUpdateTask.cancel();
            periodicUpdateTask = null;
        }
        removeAll();
        cleanupOrphanedEntities();
    }

    /**
     * Runs on the scheduler for the hologram location and is the only place that spawns displays.
     */
    private void spawnOrUpdateAtLocation(ProtectionRegion region, Location loc) {
        UUID regionId = region.getId();
        
        // Si fue cancelado por "removeHologram" o ya lo procesó otra tarea, aborta.
        if (!pendingSpawns.remove(regionId)) {
            return;
        }

        // Revalidaciones al ejecutarse en el scheduler
        if (!isHologramEnabledForRegion(region)) {
            return;
        }
        if (regionManager != null && regionManager.getRegionById(regionId).isEmpty()) {
            return;
        }
        World world = loc.getWorld();
        if (world == null) return;

        // Verificar que el bloque protector de la región siga siendo el mismo (evitar despawns/spawns en bloques viejos/huecos)
        if (regionManager != null) {
            // The region found at the protector coordinates must be this same region, so nothing
            // spawns over a broken or replaced protector block.
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            ProtectionRegion atBlock = regionManager.getRegionByProtector(block).orElse(null);
            if (atBlock == null || !atBlock.getId().equals(regionId)) {
                return;
            }
        }

        // 1. Escaneo de las entidades etiquetadas cercanas
        TextDisplay matchedDisplay = null;
        // Keeps the first valid display tagged for this region and deletes every further copy,
        // plus tagged displays with null or unknown region ids. Example: two displays for region R
        // and one for deleted region D leaves only the first R display.
        for (Entity nearby : world.getNearbyEntities(loc, 1.5, 2.0, 1.5)) {
            if (nearby instanceof TextDisplay textDisplay && nearby.getPersistentDataContainer().has(hologramKey, PersistentDataType.STRING)) {
                UUID tagId = getRegionIdFromHologram(textDisplay);
                if (tagId != null && tagId.equals(regionId)) {
                    if (matchedDisplay == null && textDisplay.isValid()) {
                        // Mantener solo un holograma válido por región
                        matchedDisplay = textDisplay;
                    } else {
                        textDisplay.remove(); // Remover duplicados antiguos, corruptos o adicionales
                    }
                } else if (tagId == null || (regionManager != null && regionManager.getRegionById(tagId).isEmpty())) {
                    // Sanear huérfanos de otras regiones inexistentes
                    textDisplay.remove();
                }
            }
        }

        // 2. Si ya hay uno vivo, actualizamos el texto y terminamos.
        if (matchedDisplay != null && matchedDisplay.isValid()) {
            // Re-links the map to the found entity, which restores tracking when the map lost the
            // entry.
            matchedDisplay.text(buildComponent(region));
            activeHolograms.put(regionId, matchedDisplay.getUniqueId());
            return;
        }

        // 3. Verificar caché por UUID por si el escaneo local falló pero la entidad existe en otra parte del mundo
        UUID existingId = activeHolograms.get(regionId);
        // Fallback when the nearby scan found nothing: a still-valid tracked entity anywhere gets
        // its text refreshed instead of a new spawn.
        if (existingId != null) {
            Entity existing = Bukkit.getEntity(existingId);
            if (existing instanceof TextDisplay textDisplay && textDisplay.isValid()) {
                textDisplay.text(buildComponent(region));
                return;
            }
        }

        // 4. Spawn tolerante a fallos
        try {
            // The consumer configures and tags the entity before it is added to the world.
            // setPersistent(false) keeps it from being saved with the chunk, which is why chunk
            // loads must respawn it.
            TextDisplay display = world.spawn(loc, TextDisplay.class, entity -> {
                entity.setBillboard(config.billboard());
                entity.setShadowed(config.shadowed());
                entity.setAlignment(TextDisplay.TextAlignment.CENTER);
                entity.setDefaultBackground(false);
                entity.setBackgroundColor(config.resolvedBackgroundColor());
                entity.setViewRange(config.resolvedViewRange());
                entity.setSeeThrough(false);
                entity.setPersistent(false);

                entity.getPersistentDataContainer().set(hologramKey, PersistentDataType.STRING, region.getId().toString());
                entity.text(buildComponent(region));
            });

            activeHolograms.put(regionId, display.getUniqueId());
        } catch (Exception e) {
            // On failure no map entry is written, so the periodic refresh, which walks the map's
            // keys, will not retry this region.
            plugin.getLogger().warning("No se pudo generar el holograma para la protección " + regionId + ": " + e.getMessage());
        }
    }

    public Component buildComponent(ProtectionRegion region) {
        // An empty line list yields an empty component; a newline goes before each line after the
        // first.
        List<String> rawLines = resolveLines(region);
        Component result = Component.empty();
        
        for (int i = 0; i < rawLines.size(); i++) {
            String raw = rawLines.get(i);
            String formatted = applyPlaceholders(raw, region);
            Component lineComp = TextUtil.component(formatted);
            if (i > 0) {
                result = result.append(Component.newline());
            }
            result = result.append(lineComp);
        }
        return result;
    }
    /**
     * Indica si el sistema de alquiler está disponible y activo.
     */
    public boolean isRentSystemEnabled() {
        // Null-safe on both the plugin and its rent manager.
        return plugin != null && plugin.rentManager() != null && plugin.rentManager().enabled();
    }

    /**
     * Determina si la información de alquileres debe mostrarse en el holograma.
     */
    public boolean shouldShowRent(ProtectionRegion region) {
        if (!isRentSystemEnabled() || region == null) {
            return false;
        }
        // With rentOnlyIfRented, a region that is only listed and not rented shows no rent
        // information.
        if (config.rentOnlyIfRented()) {
            return plugin.rentManager().isRented(region.getId());
        }
        return true;
    }

    public List<String> resolveLines(ProtectionRegion region) {
        // Base lines fall back from type to global config to DEFAULT_LINES when null or empty.
        // Rent lines fall back only when null, so an explicitly empty rent list is kept and adds
        // nothing.
        List<String> baseLines = null;
        List<String> rentLines = null;

        if (protectionBlockManager != null && region != null) {
            Optional<ProtectionBlockType> typeOpt = protectionBlockManager.findType(region);
            if (typeOpt.isPresent()) {
                ProtectionBlockType type = typeOpt.get();
                if (type.hologram().hasCustomLines()) {
                    baseLines = type.hologram().lines();
                }
                if (type.hologram().hasCustomRentLines()) {
                    rentLines = type.hologram().rentLines();
                }
            }
        }

        if (baseLines == null || baseLines.isEmpty()) {
            baseLines = config.lines();
        }
        if (baseLines == null || baseLines.isEmpty()) {
            baseLines = HologramConfig.DEFAULT_LINES;
        }

        if (rentLines == null) {
            rentLines = config.rentLines();
        }
        if (rentLines == null) {
            rentLines = HologramConfig.DEFAULT_RENT_LINES;
        }

        boolean showRent = shouldShowRent(region);
        List<String> result = new ArrayList<>();

        for (String line : baseLines) {
            // Si no se debe mostrar el alquiler y esta línea contiene el placeholder de expiración, saltarla
            if (!showRent && line != null && line.contains("%expiration%")) {
                continue;
            }
            
            // Inserción de las líneas de alquiler en %rent_lines%
            if (line != null && line.contains("%rent_lines%")) {
                if (showRent) {
                    result.addAll(rentLines);
                }
                continue;
            }
            
            result.add(line);
        }

        // Si se debe mostrar el alquiler, rentLines no está vacía y el resultado aún no contiene %expiration%,
        // se inyecta el bloque de alquiler en una posición natural (antes de mensajes de click finales)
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

    /**
     * Walks backwards to the last non-blank line whose lowercased text contains neither "clic" nor
     * "click" and returns the index after it. An empty list gives 0, and a list of only blank or
     * click lines gives its size, meaning the end.
     */
    private int findRentInsertIndex(List<String> lines) {
        if (lines.isEmpty()) {
            return 0;
        }
        
        // Insertar justo después de la última línea con contenido que no sea de interacción ("clic"/"click")
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line != null) {
                String trimmed = line.trim().toLowerCase();
                if (!trimmed.isEmpty() && !trimmed.contains("clic") && !trimmed.contains("click")) {
                    return i + 1;
                }
            }
        }
        
        // Por defecto, inyectamos al final del array de la descripción base
        return lines.size();
    }

    public String applyPlaceholders(String text, ProtectionRegion region) {
        // Null text becomes "", and blank text or a null region returns the text unchanged.
        if (text == null || text.isBlank() || region == null) {
            return text == null ? "" : text;
        }

        String expiration = resolveExpiration(region);
        // Display name precedence: the block data's non-blank display name, then a non-blank
        // alias, else "Protección".
        String displayName = "Protección";
        String blockAlias = "";
        String blockId = "";
        
        if (protectionBlockManager != null && region != null) {
            Optional<ProtectionBlockType> typeOpt = protectionBlockManager.findType(region);
            if (typeOpt.isPresent()) {
                ProtectionBlockType type = typeOpt.get();
                blockAlias = type.alias();
                blockId = type.id();
                if (type.blockData() != null && type.blockData().displayName() != null && !type.blockData().displayName().isBlank()) {
                    displayName = type.blockData().displayName();
                } else if (!type.alias().isBlank()) {
                    displayName = type.alias();
                }
            }
        }
        
        // With no matching type, %block% and %block_type% fall back to the region's material name.
        if (blockId.isEmpty() && region.getProtectionBlockMaterial() != null) {
            blockId = region.getProtectionBlockMaterial().name();
        }

        // Plain sequential String.replace, so every occurrence of each token is substituted. The
        // expiration value is computed even when the text has no %expiration% token.
        return text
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
            .replace("%z%", Integer.toString(region.getProtectorZ()))
            .replace("%members_count%", Integer.toString(region.getMembers().size()))
            .replace("%coowners_count%", Integer.toString(region.getCoOwners().size()))
            .replace("%expiration%", expiration)
            .replace("%hologram_status%", region.isHologramEnabled() ? "&aActivado" : "&cDesactivado");
    }

    public String resolveExpiration(ProtectionRegion region) {
        // Rent state decides first. An unrented region returns "&eEn alquiler" if listed or "&7No
        // alquilado" otherwise, so tax debt is never shown while the rent system is on and the
        // region is unrented.
        if (plugin == null || region == null) return "Permanente";

        if (plugin.rentManager() != null && plugin.rentManager().enabled()) {
            if (!plugin.rentManager().isRented(region.getId())) {
                RentRecord record = plugin.rentManager().record(region.getId());
                if (record != null && record.listed()) {
                    return "&eEn alquiler";
                }
                return "&7No alquilado";
            }
            RentRecord record = plugin.rentManager().record(region.getId());
            // A rented region with a future expiry shows the remaining milliseconds through
            // formatDuration. Example: expiresAt 90000 ms ahead passes 90000. An expired or
            // missing record falls through to the tax check.
            if (record != null && record.expiresAt() > System.currentTimeMillis()) {
                long remaining = record.expiresAt() - System.currentTimeMillis();
                return plugin.rentManager().formatDuration(remaining);
            }
        }
        
        if (plugin.taxManager() != null && plugin.taxManager().enabled()) {
            TaxRecord taxRecord = plugin.taxManager().recordFor(region.getId());
            // Tax debt is reported only when the rent branch did not return.
            if (taxRecord != null && taxRecord.status() == TaxStatus.DEBT) {
                return "&cDeuda pendiente";
            }
        }

        return "Permanente";
    }

    private Location getHologramLocation(ProtectionRegion region, World world) {
        // A per-type custom offset replaces the global one. Example: protector (10, 64, -3) with
        // offset 1.5 gives (10.5, 65.5, -2.5), centred on the block.
        double offset = config.heightOffset();
        if (protectionBlockManager != null && region != null) {
            Optional<ProtectionBlockType> typeOpt = protectionBlockManager.findType(region);
            if (typeOpt.isPresent()) {
                ProtectionBlockType type = typeOpt.get();
                if (type.hologram().hasCustomHeightOffset()) {
                    offset = type.hologram().heightOffset();
                }
            }
        }
        return new Location(world,
            region.getProtectorX() + 0.5,
            region.getProtectorY() + offset,
            region.getProtectorZ() + 0.5
        );
    }

    /**
     * Walks every TextDisplay in all loaded worlds and deletes tagged ones whose id is unreadable
     * or whose region is unknown; tagged displays of existing regions are kept even if untracked.
     */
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

    private void startPeriodicUpdateTask() {
        // The interval in seconds is both the initial delay and the period; zero or less disables
        // the refresh.
        int interval = config.updateIntervalSeconds();
        if (interval <= 0) return;

        // The async task only looks up regions and calls updateHologram, which schedules the
        // entity work at each location. Iterating the concurrent map's keys tolerates concurrent
        // changes, and ids whose region has vanished are skipped but stay in the map.
        periodicUpdateTask = schedulerAdapter.runAsyncAtFixedRate(() -> {
            if (!config.enabled() || activeHolograms.isEmpty()) return;
            // Update texts of all active holograms
            for (UUID regionId : activeHolograms.keySet()) {
                regionManager.getRegionById(regionId).ifPresent(this::updateHologram);
            }
        }, interval, interval, TimeUnit.SECONDS);
    }
}
