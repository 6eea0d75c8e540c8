/*
 * Shows protection-region boundaries to players in two ways: a timed per-player view session, and
 * a short combat border. The view session redraws points from RegionViewGeometry on a repeating
 * task, either as particles or as hidden Display entities shown only to that player. The combat
 * border is drawn with particles in a chain of delayed redraws. Sessions live in activeViewers
 * keyed by player UUID, and every scheduled task first checks that the map still holds its own
 * session object, so tasks left behind by a stopped or replaced session do nothing. Display
 * markers are counted globally and tracked by UUID so each one is released exactly once. Event
 * handlers end sessions on quit or world change and cancel interactions with markers.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.menu.BedrockMenuService;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.subzone.Subzone;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RegionVisualizer implements Listener {
    /**
     * Gap between combat-border redraws; repeatCount divides the configured duration by it.
     */
    private static final long DELAY_TICKS = 20L;
    /**
     * Upper bounds on particles per combat-border edge, turned into step sizes by horizontalStep
     * and verticalStep.
     */
    private static final int MAX_HORIZONTAL_POINTS_PER_EDGE = 48;
    private static final int MAX_VERTICAL_POINTS_PER_EDGE = 20;
    private final ConfigManager configManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * At most one session per player; tasks compare the mapped value by identity to detect that
     * they are stale.
     */
    private final ConcurrentMap<UUID, ViewSession> activeViewers = new ConcurrentHashMap<>();
    /**
     * Wall-clock millisecond end time of each player's combat border, also used as the token its
     * redraw chain checks.
     */
    private final ConcurrentMap<UUID, Long> activeCombatViewers = new ConcurrentHashMap<>();
    /**
     * plugin and regionManager are null when the two-argument constructor is used; clock drives
     * view-session expiry only.
     */
    private final JavaPlugin plugin; private final RegionManager regionManager; private final LongSupplier clock;
    /**
     * UUIDs of spawned marker displays, used to cancel interactions and to make releaseMarker
     * decrement the count only once per marker.
     */
    private final Set<UUID> markerIds = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<UUID, SchedulerAdapter.ScheduledHandle> markerTasks = new ConcurrentHashMap<>();
    /**
     * markerCount is shared by all sessions and bounded by the max-total-markers setting;
     * stateListener is told when a session starts or stops; closed is set by shutdown.
     */
    private final AtomicInteger markerCount = new AtomicInteger(); private Consumer<Player> stateListener = player -> {}; private volatile boolean closed;

    /**
     * With a null plugin, virtual-block sessions fall back to particles; with a null
     * regionManager, update keeps drawing the region passed to show.
     */
    public RegionVisualizer(ConfigManager configManager, SchedulerAdapter schedulerAdapter) { this(configManager, schedulerAdapter, null, null); }
    public RegionVisualizer(ConfigManager configManager, SchedulerAdapter schedulerAdapter, JavaPlugin plugin, RegionManager regionManager) { this(configManager, schedulerAdapter, plugin, regionManager, System::currentTimeMillis); }
    /**
     * Package-private so a fixed clock can be supplied.
     */
    RegionVisualizer(ConfigManager configManager, SchedulerAdapter schedulerAdapter, JavaPlugin plugin, RegionManager regionManager, LongSupplier clock) { this.configManager=configManager; this.schedulerAdapter=schedulerAdapter; this.plugin=plugin; this.regionManager=regionManager; this.clock=clock; }

    public boolean show(Player player, ProtectionRegion region) { return show(player, region, null); }
    /**
     * A null subzoneId shows the whole region and checks canView; otherwise canViewSubzone is
     * checked. The player must be in the region's world.
     */
    private boolean show(Player player, ProtectionRegion region, UUID subzoneId) {
        if (closed || player == null || region == null || (subzoneId==null ? !canView(player, region) : !canViewSubzone(player, region)) || !player.getWorld().getName().equals(region.getWorldName())) return false;
        ViewSession previous = activeViewers.get(player.getUniqueId());
        // A live session blocks any new one, even for another region, so toggle and toggleSubzone
        // stop first. An expired session that is still mapped is stopped here.
        if (previous != null && previous.until > clock.getAsLong()) return false;
        if (previous != null) stop(player);
        Subzone child = subzoneId==null?null:region.getSubzones().get(subzoneId);
        if (subzoneId!=null && child==null) return false;
        RegionViewSettings settings = child==null ? RegionViewSettings.read(configManager.config()) : RegionViewSettings.readSubzone(configManager.config(), child.fullHeight());
        // until is in milliseconds: 600 ticks gives now + 30000.
        ViewSession session=new ViewSession(player,region.getId(),region,settings,clock.getAsLong()); session.subzoneId=subzoneId;
        // If another thread mapped a session between the check above and here, this one is dropped
        // and false is returned.
        if (activeViewers.putIfAbsent(player.getUniqueId(), session) != null) return false;
        // First update after 1 tick, then every updateTicks. retire is the second callback, passed
        // to the adapter alongside the task.
        session.handle=schedulerAdapter.runAtFixedRateAtEntity(player, () -> update(session), () -> retire(session), 1L, settings.updateTicks());
        // The expiry task stops only this exact session, so it cannot end a newer one for the same
        // player.
        session.expiryHandle=schedulerAdapter.runDelayedAtEntityHandle(player, () -> { if (activeViewers.get(player.getUniqueId())==session) stop(player); }, () -> retire(session), settings.durationTicks());
        stateListener.accept(player); return true;
    }

    /**
     * Requires the view or admin permission. Admin and menu.admin skip membership checks; anyone
     * else must not be banned and must be trusted or a guest (&& binds tighter than ||).
     */
    public boolean canView(Player player, ProtectionRegion region) {
        return player!=null && region!=null && region.isActive() && (player.hasPermission("axoprotectionblock.view") || player.hasPermission("axoprotectionblock.admin")) && (player.hasPermission("axoprotectionblock.admin") || player.hasPermission("axoprotectionblock.menu.admin") ||
                !region.isBanned(player.getUniqueId()) && (region.isTrusted(player.getUniqueId()) || region.isGuest(player.getUniqueId())));
    }

    /**
     * Returns true only when a view of this whole region is now showing. A second call on the same
     * region stops it and returns false.
     */
    public boolean toggle(Player player, ProtectionRegion region) {
        if (isViewing(player, region.getId())) { stop(player); return false; }
        if (!canView(player, region)) return false;
        // Clears any session for another region or subzone, since show refuses while one is live.
        stop(player);
        return show(player, region);
    }

    /**
     * False for subzone sessions and for sessions past their end time.
     */
    public boolean isViewing(Player player, UUID regionId) { ViewSession s=activeViewers.get(player.getUniqueId()); return s!=null && s.subzoneId==null && s.regionId.equals(regionId) && s.until>clock.getAsLong(); }

    /**
     * Same toggling as toggle but keyed on the subzone; the permission check happens inside show
     * through canViewSubzone.
     */
    public boolean toggleSubzone(Player player, ProtectionRegion parent, UUID subzoneId) {
        ViewSession current=activeViewers.get(player.getUniqueId());
        if (current!=null && current.regionId.equals(parent.getId()) && subzoneId.equals(current.subzoneId)) { stop(player); return false; }
        stop(player); return show(player,parent,subzoneId);
    }

    /**
     * Admin, or a manager of the parent who holds subzone.view; ban and trust lists are not
     * consulted.
     */
    private boolean canViewSubzone(Player player, ProtectionRegion parent) {
        return parent.isActive() && (player.hasPermission("axoprotectionblock.admin") || parent.isManager(player.getUniqueId()) && player.hasPermission("axoprotectionblock.subzone.view"));
    }

    /**
     * No-op when nothing is mapped, and then the listener is not called. Displays are hidden only
     * while the plugin is enabled and the player is online, but they are always removed.
     */
    public void stop(Player player) {
        ViewSession session=activeViewers.remove(player.getUniqueId()); if (session==null) return;
        if (session.handle!=null) session.handle.cancel();
        if (session.expiryHandle!=null) session.expiryHandle.cancel();
        for (Display e : session.displays.values()) { if (plugin!=null && plugin.isEnabled() && player.isOnline()) player.hideEntity(plugin, e); remove(e); }
        session.displays.clear(); stateListener.accept(player);
    }

    /**
     * A null listener is replaced with a no-op so calls never need a null check.
     */
    public void setStateListener(Consumer<Player> listener) { stateListener=listener==null?player->{}:listener; }

    /**
     * Two-argument remove leaves a newer session in place. Unlike stop, this neither hides
     * entities nor notifies the listener.
     */
    private void retire(ViewSession session) {
        activeViewers.remove(session.player.getUniqueId(), session);
        if (session.handle!=null) session.handle.cancel();
        if (session.expiryHandle!=null) session.expiryHandle.cancel();
        for (Display e : session.displays.values()) remove(e);
        session.displays.clear();
    }

    /**
     * Runs on the player's scheduler each period and rechecks everything show checked, stopping
     * the session as soon as any condition fails.
     */
    private void update(ViewSession session) {
        Player player=session.player;
        if (activeViewers.get(player.getUniqueId())!=session) return;
        // Re-reads the region by id so edits, deletion or deactivation are noticed; without a
        // manager the captured snapshot is used.
        ProtectionRegion current=regionManager==null?session.original:regionManager.getRegionById(session.regionId).orElse(null);
        if (!player.isOnline() || current==null || !current.isActive() || closed || !player.getWorld().getName().equals(current.getWorldName()) || clock.getAsLong()>=session.until || (session.subzoneId==null?!canView(player,current):!canViewSubzone(player,current))) { stop(player); return; }
        // Merged regions are drawn as one group, keeping only active members in the same world.
        List<ProtectionRegion> regions = current.isMerged() && regionManager!=null ? regionManager.getRegionsInMergeGroup(current.getMergeGroupId()) : List.of(current.copy());
        regions=regions.stream().filter(region -> region.isActive() && region.getWorldName().equals(current.getWorldName())).toList();
        if (session.subzoneId!=null) { Subzone child=current.getSubzones().get(session.subzoneId);
            // Subzone views also end when subzones or their visualization are disabled in config,
            // or when the manager role or permission is lost.
            if (child==null || !configManager.config().getBoolean("subzones.enabled",true) || !configManager.config().getBoolean("subzones.visualization.enabled",true) || (!player.hasPermission("axoprotectionblock.subzone.view") && !player.hasPermission("axoprotectionblock.admin")) || (!current.isManager(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin"))) { stop(player); return; }
            // The subzone is drawn through a temporary ProtectionRegion built from its bounds,
            // carrying the child's id and name, so the same geometry code applies.
            Subzone.Bounds b=child.bounds(); regions=List.of(new ProtectionRegion(child.id(),current.getOwnerUuid(),current.getOwnerName(),current.getWorldName(),b.minX(),b.minY(),b.minZ(),b.minX(),b.minY(),b.minZ(),b.maxX(),b.maxY(),b.maxZ(),0,0,Map.of(),Map.of(),child.name(),null,Material.LODESTONE,"","","")); }
        List<RegionViewGeometry.Point> points=RegionViewGeometry.points(regions, player.getLocation(), session.settings);
        // Virtual blocks need a plugin for showEntity and hideEntity; otherwise particles are
        // used.
        if (session.method==RegionViewSettings.Method.VIRTUAL_BLOCKS && plugin!=null) updateDisplays(session,points);
        else {
            Particle p = session.bedrock ? session.settings.bedrockParticle() : session.settings.particle();
            Object data=session.bedrock?session.settings.bedrockParticleData():session.settings.particleData();
            // A particle that needs data but has none configured would fail, so END_ROD, which
            // takes no data, is used instead.
            if (data==null && p.getDataType()!=Void.class) p=Particle.END_ROD;
            for (RegionViewGeometry.Point point : points) player.spawnParticle(p, point.x(), point.y(), point.z(), session.settings.count(), 0.0, 0.0, 0.0, 0.0, data);
        }
    }

    private void updateDisplays(ViewSession session, List<RegionViewGeometry.Point> points) {
        // Markers whose point is no longer wanted (for example after the player moved) are hidden
        // and removed; iterating a copy allows removal.
        Set<RegionViewGeometry.Point> wanted=Set.copyOf(points); for (Map.Entry<RegionViewGeometry.Point, Display> old : new ArrayList<>(session.displays.entrySet())) if (!wanted.contains(old.getKey())) { session.displays.remove(old.getKey(), old.getValue()); session.player.hideEntity(plugin, old.getValue()); remove(old.getValue()); }
        // Published before scheduling so queued spawn tasks see the current wanted set.
        session.wanted=wanted;
        for (RegionViewGeometry.Point point : points) {
            // pending stops a second spawn for a point whose spawn task is still queued; add
            // returns false for a duplicate.
            if (session.displays.containsKey(point) || !session.pending.add(point)) continue;
            World world = session.player.getWorld(); Location location = new Location(world, point.x(), point.y(), point.z());
            // Spawning runs on the scheduler for the location, since the entity belongs to that
            // place rather than to the player.
            schedulerAdapter.runAtLocation(location, () -> {
                // Chunk coordinates come from >>4, for example block x -17 gives chunk -2.
                // Unloaded chunks are skipped and retried on a later update.
                if (activeViewers.get(session.player.getUniqueId())!=session || !session.wanted.contains(point) || !world.isChunkLoaded(location.getBlockX()>>4, location.getBlockZ()>>4)) { session.pending.remove(point); return; }
                int limit=Math.clamp(configManager.config().getInt("region-features.view.virtual-blocks.max-total-markers",4096),8,16384);
                // Reserving before checking keeps concurrent spawns from passing the cap, which is
                // clamped to 8..16384 with a default of 4096; an overshoot is rolled back.
                if (markerCount.incrementAndGet()>limit) { markerCount.decrementAndGet(); session.pending.remove(point); return; }
                // A failed spawn releases its reservation and pending flag before the exception
                // propagates.
                Display display; try { display=spawnDisplay(location, session.settings); } catch (RuntimeException exception) { markerCount.decrementAndGet(); session.pending.remove(point); throw exception; }
                markerIds.add(display.getUniqueId());
                // Hands the display back to the player's thread, where it is attached and shown
                // only if the session, point and world still match; otherwise it is removed.
                schedulerAdapter.runAtEntity(session.player, () -> { session.pending.remove(point); if (activeViewers.get(session.player.getUniqueId())==session && session.wanted.contains(point) && session.player.getWorld().equals(world)) { session.displays.put(point, display); session.player.showEntity(plugin, display); } else remove(display); });
                // Watchdog every 20 ticks that removes the marker once its session, point or
                // entity is gone. Its second callback only releases bookkeeping.
                SchedulerAdapter.ScheduledHandle markerTask=schedulerAdapter.runAtFixedRateAtEntity(display, () -> {
                    if (activeViewers.get(session.player.getUniqueId())!=session || !session.wanted.contains(point) || !display.isValid()) { session.displays.remove(point, display); releaseMarker(display); display.remove(); }
                }, () -> { session.displays.remove(point, display); releaseMarker(display); }, 20L, 20L);
                markerTasks.put(display.getUniqueId(), markerTask);
            });
        }
    }

    /**
     * BARRIER uses an ItemDisplay holding a barrier item. Other materials use a BlockDisplay
     * scaled to 0.25 and shifted by -0.125, which is half of 0.25, so the cube is centred on the
     * point.
     */
    private Display spawnDisplay(Location location, RegionViewSettings settings) {
        if (settings.blockMaterial()==Material.BARRIER) return location.getWorld().spawn(location, ItemDisplay.class, display -> { configureDisplay(display,settings); display.setItemStack(new ItemStack(Material.BARRIER)); });
        return location.getWorld().spawn(location, BlockDisplay.class, display -> { configureDisplay(display,settings); display.setBlock(settings.blockMaterial().createBlockData()); display.setTransformation(new Transformation(new Vector3f(-0.125f,-0.125f,-0.125f), new Quaternionf(), new Vector3f(0.25f,0.25f,0.25f), new Quaternionf())); });
    }

    /**
     * Hidden by default so only showEntity reveals it to the viewer, and not persistent so it is
     * not saved. View range is a multiplier of 64 blocks, so a distance of 32 gives 0.5.
     */
    private void configureDisplay(Display display, RegionViewSettings settings) { display.setVisibleByDefault(false); display.setPersistent(false); display.setInvulnerable(true); display.setGravity(false); display.setViewRange((float) settings.distance()/64.0F); }

    /**
     * Without Folia the display is removed on the calling thread; with Folia, removal is queued on
     * the entity's own scheduler.
     */
    private void remove(Display display) { if (!schedulerAdapter.isFoliaAvailable()) { releaseMarker(display); display.remove(); } else schedulerAdapter.runAtEntity(display, () -> { releaseMarker(display); display.remove(); }); }
    /**
     * Idempotent: the count drops only if the id was still registered, and the watchdog is
     * cancelled at most once.
     */
    private void releaseMarker(Display display) { if (markerIds.remove(display.getUniqueId())) markerCount.decrementAndGet(); SchedulerAdapter.ScheduledHandle handle=markerTasks.remove(display.getUniqueId()); if (handle!=null) handle.cancel(); }

    @EventHandler public void onQuit(PlayerQuitEvent event) { stop(event.getPlayer()); activeCombatViewers.remove(event.getPlayer().getUniqueId()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { stop(event.getPlayer()); activeCombatViewers.remove(event.getPlayer().getUniqueId()); }
    /**
     * Right-clicks on marker displays are cancelled.
     */
    @EventHandler public void onInteract(PlayerInteractEntityEvent event) { if (markerIds.contains(event.getRightClicked().getUniqueId())) event.setCancelled(true); }
    /**
     * Sets closed first so queued tasks bail out. On non-Folia servers each session is fully
     * stopped; on Folia only its repeating handle is cancelled. Iterating while stop removes
     * entries is allowed by ConcurrentHashMap.
     */
    public void shutdown() {
        closed = true;
        for (ViewSession session : activeViewers.values()) {
            if (!schedulerAdapter.isFoliaAvailable()) stop(session.player);
            else if (session.handle != null) session.handle.cancel();
            if (session.expiryHandle!=null) session.expiryHandle.cancel();
        }
        activeViewers.clear();
        activeCombatViewers.clear();
        for (SchedulerAdapter.ScheduledHandle handle : markerTasks.values()) handle.cancel();
        markerTasks.clear();
    }

    /**
     * Per-viewer state. displays holds shown markers, pending holds points being spawned, and
     * wanted is the latest target set read by spawn tasks on other threads.
     */
    private static final class ViewSession {
        final Player player; final UUID regionId; UUID subzoneId; final ProtectionRegion original; final RegionViewSettings settings; final long until; final boolean bedrock; final RegionViewSettings.Method method; final ConcurrentMap<RegionViewGeometry.Point, Display> displays=new ConcurrentHashMap<>(); final Set<RegionViewGeometry.Point> pending=ConcurrentHashMap.newKeySet(); volatile Set<RegionViewGeometry.Point> wanted=Set.of(); SchedulerAdapter.ScheduledHandle handle; SchedulerAdapter.ScheduledHandle expiryHandle;
        /**
         * The Bedrock check and the draw method are fixed when the session is created; until is in
         * milliseconds, using 50 ms per tick.
         */
        ViewSession(Player player, UUID regionId, ProtectionRegion original, RegionViewSettings settings, long now) { this.player=player; this.regionId=regionId; this.original=original; this.settings=settings; until=now+settings.durationTicks()*50L; bedrock=BedrockMenuService.isBedrockClient(player); method=bedrock?settings.bedrockMethod():settings.method(); }
    }

    /**
     * Uses the wall clock rather than the injected clock. While a border is still active, further
     * calls are ignored.
     */
    public void showCombatBorder(Player player, Collection<ProtectionRegion> regions) {
        if (closed || !configManager.combatBorderEnabled() || player == null || regions == null || regions.isEmpty()) return;
        long now = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();
        Long activeUntil = activeCombatViewers.get(playerId);
        if (activeUntil != null) {
            if (activeUntil > now) return;
            // Removes only the expired value so a concurrently stored new end time survives.
            activeCombatViewers.remove(playerId, activeUntil);
        }

        // Drops null and inactive regions and duplicates by equals.
        List<ProtectionRegion> visibleRegions = regions.stream()
                .filter(region -> region != null && region.isActive())
                .distinct()
                .toList();
        if (visibleRegions.isEmpty()) return;

        int durationTicks = configManager.combatBorderDurationTicks();
        // For example 100 ticks gives now + 5000 + 500 = 5500 ms.
        long newActiveUntil = now + durationTicks * 50L + 500L;
        activeCombatViewers.put(playerId, newActiveUntil);
        drawRepeatedCombat(player, visibleRegions, 0, repeatCount(durationTicks), newActiveUntil);
    }

    /**
     * Each run checks that the stored end time still equals its token, so a quit, world change or
     * shutdown ends the chain. Only regions in the player's current world are drawn.
     */
    private void drawRepeatedCombat(Player player, List<ProtectionRegion> regions, int iteration, int repeats, long activeUntil) {
        schedulerAdapter.runAtEntity(player, () -> {
            if (closed || !Objects.equals(activeCombatViewers.get(player.getUniqueId()), activeUntil) || !player.isOnline() || player.getWorld() == null) {
                activeCombatViewers.remove(player.getUniqueId(), activeUntil);
                return;
            }
            String worldName = player.getWorld().getName();
            Particle particle = configManager.combatBorderParticle();
            boolean drewAny = false;
            for (ProtectionRegion region : regions) {
                if (!region.isActive() || !region.getWorldName().equals(worldName)) continue;
                draw(player, region, particle);
                drewAny = true;
            }
            // No matching region in this world ends the border early.
            if (!drewAny) {
                activeCombatViewers.remove(player.getUniqueId(), activeUntil);
                return;
            }
            // 100 ticks gives 5 repeats, drawn at 0, 20, 40, 60 and 80 ticks.
            if (iteration + 1 < repeats) {
                schedulerAdapter.runDelayedAtEntity(player, () -> drawRepeatedCombat(player, regions, iteration + 1, repeats, activeUntil), DELAY_TICKS);
            } else {
                activeCombatViewers.remove(player.getUniqueId(), activeUntil);
            }
        });
    }

    /**
     * Draws the four horizontal edges at one height plus the four corner columns spanning the full
     * region height.
     */
    private void draw(Player player, ProtectionRegion region, Particle particle) {
        if (region.isChunkClaim()) { drawChunkClaim(player, region, particle); return; }
        World world = player.getWorld();
        // The ring follows the player's height inside the region: player y 120 in a region
        // spanning 0..64 gives 64.
        int y = clamp(player.getLocation().getBlockY(), region.getMinY(), region.getMaxY());
        int horizontalStep = horizontalStep(region);
        int verticalStep = verticalStep(region);

        drawHorizontalEdge(player, world, region.getMinX(), region.getMaxX(), y, region.getMinZ(), true, horizontalStep, particle);
        drawHorizontalEdge(player, world, region.getMinX(), region.getMaxX(), y, region.getMaxZ(), true, horizontalStep, particle);
        drawHorizontalEdge(player, world, region.getMinZ(), region.getMaxZ(), y, region.getMinX(), false, horizontalStep, particle);
        drawHorizontalEdge(player, world, region.getMinZ(), region.getMaxZ(), y, region.getMaxX(), false, horizontalStep, particle);

        drawVerticalEdge(player, world, region.getMinX(), region.getMinZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
        drawVerticalEdge(player, world, region.getMinX(), region.getMaxZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
        drawVerticalEdge(player, world, region.getMaxX(), region.getMinZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
        drawVerticalEdge(player, world, region.getMaxX(), region.getMaxZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
    }

    /**
     * Draws only the outer outline of a chunk claim, skipping any side whose neighbouring chunk is
     * also claimed, at a step of 1.
     */
    private void drawChunkClaim(Player player, ProtectionRegion region, Particle particle) {
        World world = player.getWorld();
        int y = clamp(player.getLocation().getBlockY(), region.getMinY(), region.getMaxY());
        Set<ProtectionChunk> chunks = region.getClaimedChunks();
        for (ProtectionChunk chunk : chunks) {
            if (!chunks.contains(new ProtectionChunk(chunk.x(), chunk.z() - 1))) drawHorizontalEdge(player, world, chunk.minBlockX(), chunk.maxBlockX(), y, chunk.minBlockZ(), true, 1, particle);
            if (!chunks.contains(new ProtectionChunk(chunk.x(), chunk.z() + 1))) drawHorizontalEdge(player, world, chunk.minBlockX(), chunk.maxBlockX(), y, chunk.maxBlockZ(), true, 1, particle);
            if (!chunks.contains(new ProtectionChunk(chunk.x() - 1, chunk.z()))) drawHorizontalEdge(player, world, chunk.minBlockZ(), chunk.maxBlockZ(), y, chunk.minBlockX(), false, 1, particle);
            if (!chunks.contains(new ProtectionChunk(chunk.x() + 1, chunk.z()))) drawHorizontalEdge(player, world, chunk.minBlockZ(), chunk.maxBlockZ(), y, chunk.maxBlockX(), false, 1, particle);
        }
    }

    /**
     * Inclusive range with points at block centres, 0.15 above the block. If the step skips the
     * end, it is drawn separately: 0..100 with step 3 draws 0..99, then 100.
     */
    private void drawHorizontalEdge(Player player, World world, int from, int to, int y, int fixed, boolean xAxis, int step, Particle particle) {
        for (int value = from; value <= to; value += step) {
            spawn(player, new Location(world, xAxis ? value + 0.5 : fixed + 0.5, y + 0.15, xAxis ? fixed + 0.5 : value + 0.5), particle);
        }
        if ((to - from) % step != 0) {
            spawn(player, new Location(world, xAxis ? to + 0.5 : fixed + 0.5, y + 0.15, xAxis ? fixed + 0.5 : to + 0.5), particle);
        }
    }

    /**
     * Same stepping as the horizontal edge, along the column at (x, z).
     */
    private void drawVerticalEdge(Player player, World world, int x, int z, int fromY, int toY, int step, Particle particle) {
        for (int y = fromY; y <= toY; y += step) {
            spawn(player, new Location(world, x + 0.5, y + 0.15, z + 0.5), particle);
        }
        if ((toY - fromY) % step != 0) {
            spawn(player, new Location(world, x + 0.5, toY + 0.15, z + 0.5), particle);
        }
    }

    /**
     * One particle with no spread or speed, sent only to this player.
     */
    private void spawn(Player player, Location location, Particle particle) { player.spawnParticle(particle, location, 1, 0.0, 0.0, 0.0, 0.0); }

    /**
     * At least one draw: 50 ticks gives ceil(2.5) = 3, and 0 ticks gives 1.
     */
    private int repeatCount(int durationTicks) {
        return Math.max(1, (int) Math.ceil(durationTicks / (double) DELAY_TICKS));
    }

    /**
     * Uses the larger horizontal span: 200 gives ceil(200/48) = 5, so 41 points plus the end.
     */
    private int horizontalStep(ProtectionRegion region) {
        int xSpan = Math.max(1, region.getMaxX() - region.getMinX());
        int zSpan = Math.max(1, region.getMaxZ() - region.getMinZ());
        int maxSpan = Math.max(xSpan, zSpan);
        return Math.max(1, (int) Math.ceil(maxSpan / (double) MAX_HORIZONTAL_POINTS_PER_EDGE));
    }

    /**
     * A span of 384 gives ceil(19.2) = 20.
     */
    private int verticalStep(ProtectionRegion region) {
        int ySpan = Math.max(1, region.getMaxY() - region.getMinY());
        return Math.max(1, (int) Math.ceil(ySpan / (double) MAX_VERTICAL_POINTS_PER_EDGE));
    }

    /**
     * When min exceeds max, min is returned.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
