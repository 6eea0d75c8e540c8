/*
 * Stops players from entering or staying in protected regions where the ENTRY flag denies them,
 * and moves them out when they end up inside one. Move, teleport and portal handlers resolve a
 * RegionQuery for the origin and the destination. validateEntryTransition decides whether crossing
 * between them is allowed, and a denied transition is cancelled. Enter and leave messages are sent
 * only when the merge territory changes. Ejection runs on the player's scheduler thread: it builds
 * an ordered list of candidate spots, and probeExitCandidate tries them one by one, switching
 * between block and entity threads. A per-player token in exitSearches guards the search,
 * lastSafeLocations supplies the first candidate, and onQuit clears the per-player maps.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.api.event.ProtectionCombatBorderEvent;
import org.bralevan.axoprotectionblock.api.impl.SnapshotMapper;
import org.bralevan.axoprotectionblock.combat.CombatTagManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.FlagCheckResult;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bralevan.axoprotectionblock.region.RegionVisualizer;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TeleportUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerProtectionListener implements Listener {
    /**
     * A player gets at most one blocked-movement message per 1000 ms. Attempts that are suppressed
     * do not restart this window.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 1000L;
    /**
     * Edge candidates are placed 1 to 16 blocks outside each face of a blocking region.
     */
    private static final int SAFE_EXIT_MAX_DISTANCE = 16;

    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final FlagManager flagManager;
    private final CombatTagManager combatTagManager;
    private final RegionVisualizer regionVisualizer;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Maps a player id to the wall-clock time in milliseconds of the last blocked message. It is
     * concurrent because tasks scheduled through schedulerAdapter may touch these maps from other
     * threads.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();
    /**
     * Maps a player id to the token of that player's running exit search. Every probe step
     * compares its own token with this entry, so replacing or removing the entry stops the old
     * search.
     */
    private final Map<UUID, UUID> exitSearches = new ConcurrentHashMap<>();
    /**
     * Holds a clone of the player's most recent move origin that was both safe to stand on and
     * allowed by ENTRY.
     */
    private final Map<UUID, Location> lastSafeLocations = new ConcurrentHashMap<>();

    public PlayerProtectionListener(ConfigManager configManager, MessagesManager messagesManager, FlagManager flagManager,
                                    CombatTagManager combatTagManager, RegionVisualizer regionVisualizer,
                                    SchedulerAdapter schedulerAdapter) {
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.flagManager = flagManager;
        this.combatTagManager = combatTagManager;
        this.regionVisualizer = regionVisualizer;
        this.schedulerAdapter = schedulerAdapter;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Moves that stay inside the same block, such as turning the head or moving from x 10.2 to
        // 10.8, are ignored. Region lookups therefore happen only when the player changes block.
        if (event.getTo() == null || (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ())) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || from.getWorld() == null) {
            return;
        }

        RegionQuery fromQuery = flagManager.resolve(from);
        RegionQuery toQuery = flagManager.resolve(to);
        Player player = event.getPlayer();

        // The origin is recorded before the move is judged, so a blocked move still leaves a
        // usable first exit candidate.
        if (isSafe(from) && flagManager.check(player, fromQuery, ProtectionFlag.ENTRY).allowed()) {
            lastSafeLocations.put(player.getUniqueId(), from.clone());
        }

        // If the origin and destination have the same regions, no border is crossed. The player
        // can still be denied where they already stand, so they are pushed back and an ejection is
        // scheduled.
        if (fromQuery.sameRegions(toQuery)) {
            FlagCheckResult currentResult = flagManager.check(player, toQuery, ProtectionFlag.ENTRY);
            if (currentResult.denied()) {
                blockMovement(event, player, from, currentResult);
                ejectFromIllegalRegion(player, currentResult);
            }
            return;
        }

        FlagCheckResult entryResult = validateEntryTransition(player, fromQuery, toQuery);
        if (entryResult.allowed()) {
            // Moving between regions that share a merge territory produces no messages. The leave
            // message is sent before the enter message.
            if (!fromQuery.sameMergeTerritory(toQuery)) {
                sendLeaveMessage(player, fromQuery.primaryRegion());
                sendEnterMessage(player, toQuery.primaryRegion());
            }
            return;
        }

        // This is the falling case: the player is moving downward from a spot that is not safe to
        // stand on, into a denied destination. Sending them back to the origin would leave them in
        // mid-air, so the ejection also tries their own column and runs even if their position is
        // allowed.
        boolean falling = to.getY() < from.getY()
                && !isSafe(from)
                && flagManager.check(player, toQuery, ProtectionFlag.ENTRY).denied();
        blockMovement(event, player, from, entryResult);
        if (falling) {
            ejectFromIllegalRegion(player, entryResult, true);
        } else {
            // Outside the falling case, an ejection happens only if the origin itself is denied.
            ejectIfCurrentLocationIsIllegal(player, fromQuery);
        }
    }

    /**
     * Cancels denied teleports before MONITOR handlers see them. Portal events go through the same
     * logic.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        handleTeleport(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        handleTeleport(event);
    }

    private void handleTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || to.getWorld() == null || from.getWorld() == null) {
            return;
        }

        RegionQuery fromQuery = flagManager.resolve(from);
        RegionQuery toQuery = flagManager.resolve(to);
        Player player = event.getPlayer();

        // This mirrors onMove, but the teleport is cancelled outright instead of being reset to
        // the origin.
        if (fromQuery.sameRegions(toQuery)) {
            FlagCheckResult currentResult = flagManager.check(player, toQuery, ProtectionFlag.ENTRY);
            if (currentResult.denied()) {
                event.setCancelled(true);
                sendBlockedWithCooldown(player, currentResult);
                ejectFromIllegalRegion(player, currentResult);
            }
            return;
        }

        FlagCheckResult entryResult = validateEntryTransition(player, fromQuery, toQuery);
        if (entryResult.allowed()) {
            return;
        }

        event.setCancelled(true);
        sendBlockedWithCooldown(player, entryResult);
        ejectIfCurrentLocationIsIllegal(player, fromQuery);
    }

    /**
     * Because this runs at MONITOR with ignoreCancelled set, it only sees teleports that were not
     * cancelled, including by handleTeleport above.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleportComplete(PlayerTeleportEvent event) {
        handleTeleportComplete(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortalComplete(PlayerPortalEvent event) {
        handleTeleportComplete(event);
    }

    private void handleTeleportComplete(PlayerTeleportEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null || to.getWorld() == null || from.getWorld() == null) {
            return;
        }

        RegionQuery fromQuery = flagManager.resolve(from);
        RegionQuery toQuery = flagManager.resolve(to);
        if (fromQuery.sameRegions(toQuery)) {
            return;
        }

        Player player = event.getPlayer();
        if (!fromQuery.sameMergeTerritory(toQuery)) {
            sendLeaveMessage(player, fromQuery.primaryRegion());
            sendEnterMessage(player, toQuery.primaryRegion());
        }

        // The check uses the player's location when the task runs rather than the event target, so
        // the place the player actually arrived is what gets judged.
        schedulerAdapter.runAtEntity(player, () -> ejectIfCurrentLocationIsIllegal(
                player, flagManager.resolve(player.getLocation())));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The check waits one tick after joining, then ejects a player who logged in inside a
        // region they may not enter.
        schedulerAdapter.runDelayedAtEntity(player, () -> ejectIfCurrentLocationIsIllegal(
                player, flagManager.resolve(player.getLocation())), 1L);
    }

    /**
     * The combat-entry check runs only for combat-tagged players. If it denies, it wins and shows
     * the combat border; otherwise the normal entry check decides.
     */
    private FlagCheckResult validateEntryTransition(Player player, RegionQuery fromQuery, RegionQuery toQuery) {
        if (combatTagManager.isTagged(player)) {
            FlagCheckResult combatResult = flagManager.checkCombatEntry(player, fromQuery, toQuery);
            if (combatResult.denied()) {
                showCombatBorder(player, combatResult);
                return combatResult;
            }
        }
        return flagManager.checkEntry(player, fromQuery, toQuery);
    }

    /**
     * Plugins can cancel ProtectionCombatBorderEvent, which receives region snapshots, to stop the
     * visual border from being drawn.
     */
    private void showCombatBorder(Player player, FlagCheckResult result) {
        List<ProtectionRegion> regions = combatBorderRegions(result);
        ProtectionCombatBorderEvent event = new ProtectionCombatBorderEvent(player,
                regions.stream().map(SnapshotMapper::toSnapshot).toList(),
                result.reason());
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            regionVisualizer.showCombatBorder(player, regions);
        }
    }

    /**
     * The blocking regions are used when there are any; otherwise all matched regions are.
     */
    private List<ProtectionRegion> combatBorderRegions(FlagCheckResult result) {
        return result.blockingRegions().isEmpty() ? result.matchedRegions() : result.blockingRegions();
    }

    /**
     * Setting the destination back to the origin, together with cancelling the event, rolls the
     * player back to where they came from.
     */
    private void blockMovement(PlayerMoveEvent event, Player player, Location from, FlagCheckResult result) {
        event.setCancelled(true);
        event.setTo(from);
        sendBlockedWithCooldown(player, result);
    }

    private void ejectIfCurrentLocationIsIllegal(Player player, RegionQuery currentQuery) {
        FlagCheckResult currentResult = flagManager.check(player, currentQuery, ProtectionFlag.ENTRY);
        if (currentResult.denied()) {
            ejectFromIllegalRegion(player, currentResult);
        }
    }

    private void ejectFromIllegalRegion(Player player, FlagCheckResult result) {
        ejectFromIllegalRegion(player, result, false);
    }

    /**
     * The check runs later on the player's thread, so it re-reads the current location. If that
     * location is now allowed, the search is skipped unless this is fall recovery.
     */
    private void ejectFromIllegalRegion(Player player, FlagCheckResult result, boolean recoverFall) {
        schedulerAdapter.runAtEntity(player, () -> {
            if (!player.isOnline()) return;

            FlagCheckResult currentResult = flagManager.check(player, player.getLocation(), ProtectionFlag.ENTRY);
            if (currentResult.allowed() && !recoverFall) return;

            // The current blocking regions are preferred, with a fallback to the regions from the
            // result that triggered the ejection.
            List<ProtectionRegion> blockingRegions = currentResult.blockingRegions().isEmpty()
                    ? result.blockingRegions()
                    : currentResult.blockingRegions();

            // Only one exit search per player at a time
            if (exitSearches.containsKey(player.getUniqueId())) return;

            // A clone is used so that the probe chain keeps a fixed origin while the player moves.
            Location current = player.getLocation().clone();
            World world = current.getWorld();
            if (world == null) return;

            // A fresh token marks this search; probe steps from any earlier search will no longer
            // match it.
            UUID token = UUID.randomUUID();
            exitSearches.put(player.getUniqueId(), token);

            // Candidates in order: last safe spot, current column (fall), region edges, world spawn
            List<ExitCandidate> candidates = new ArrayList<>();
            Location lastSafe = lastSafeLocations.get(player.getUniqueId());
            // The last safe spot is used only if it is in the current world. It keeps its stored
            // height, while every other candidate takes its height from the column.
            if (lastSafe != null && world.equals(lastSafe.getWorld())) {
                candidates.add(new ExitCandidate(lastSafe.getBlockX(), lastSafe.getBlockZ(), lastSafe.getY()));
            }
            if (recoverFall) {
                addCandidate(candidates, current.getBlockX(), current.getBlockZ());
            }

            // If no blocking regions are known, the search runs around every region at the
            // player's position.
            List<ProtectionRegion> regions = blockingRegions == null || blockingRegions.isEmpty()
                    ? flagManager.resolve(current).regions()
                    : blockingRegions;

            for (ProtectionRegion region : regions) {
                // Regions in other worlds cannot give reachable candidates.
                if (!region.getWorldName().equals(world.getName())) continue;

                // Candidates are added ring by ring. For a region spanning x 0 to 10 with the
                // player at z 3, distance 1 adds (-1,3) and (11,3), plus two z-side points,
                // nearest first. Only after that does distance 2 follow.
                for (int distance = 1; distance <= SAFE_EXIT_MAX_DISTANCE; distance++) {
                    List<ExitCandidate> nearby = exitCandidates(region, current, distance);
                    nearby.sort(Comparator.comparingDouble(candidate -> candidate.distanceSquared(current)));
                    for (ExitCandidate candidate : nearby) {
                        addCandidate(candidates, candidate.x(), candidate.z());
                    }
                }
            }

            // The world spawn column is the last fallback.
            Location spawn = world.getSpawnLocation();
            addCandidate(candidates, spawn.getBlockX(), spawn.getBlockZ());

            probeExitCandidate(player, current, candidates, 0, token, recoverFall);
        });
    }

    // Checks candidates one by one on the block's region thread, then teleports on the player's thread;
    // the token aborts the search once it has been replaced or cleared.
    private void probeExitCandidate(Player player, Location origin, List<ExitCandidate> candidates,
                                    int index, UUID token, boolean recoverFall) {
        UUID playerId = player.getUniqueId();
        // The search stops quietly if it was replaced or cleared, for example by onQuit.
        if (!token.equals(exitSearches.get(playerId))) return;
        if (index >= candidates.size()) {
            // The two-argument remove clears the entry only if it still holds this search's token.
            exitSearches.remove(playerId, token);
            return;
        }

        ExitCandidate candidate = candidates.get(index);
        World world = origin.getWorld();
        // The destination's blocks are read on the thread that owns that column.
        schedulerAdapter.runAtBlock(world, candidate.x(), candidate.z(), () -> {
            if (!token.equals(exitSearches.get(playerId))) return;

            // Without a stored height, the spot is one above the highest block, kept between
            // minHeight+1 and maxHeight-2. A highest block at 64 gives 65; at 319 with a max
            // height of 320 it gives 318.
            double y = candidate.y() != null
                    ? candidate.y()
                    : Math.max(world.getMinHeight() + 1,
                    Math.min(world.getMaxHeight() - 2, world.getHighestBlockYAt(candidate.x(), candidate.z()) + 1));
            Location destination = new Location(world,
                    candidate.x() + 0.5D,
                    y,
                    candidate.z() + 0.5D,
                    origin.getYaw(),
                    origin.getPitch());

            // Safety is measured on the block thread and passed into the entity task as a plain
            // boolean.
            boolean safe = isSafe(destination);
            schedulerAdapter.runAtEntity(player, () -> {
                if (!token.equals(exitSearches.get(playerId))) return;
                // The search is abandoned if the player went offline or changed world, because the
                // candidates belong to the origin's world.
                if (!player.isOnline() || !origin.getWorld().equals(player.getWorld())) {
                    exitSearches.remove(playerId, token);
                    return;
                }
                // The search ends without teleporting once the player is allowed where they stand
                // and, for fall recovery, also standing somewhere safe.
                boolean illegalStillActive = !flagManager.check(player, player.getLocation(),
                        ProtectionFlag.ENTRY).allowed() || recoverFall && !isSafe(player.getLocation());
                if (!illegalStillActive) {
                    exitSearches.remove(playerId, token);
                    return;
                }
                if (safe && flagManager.check(player, destination, ProtectionFlag.ENTRY).allowed()) {
                    exitSearches.remove(playerId, token);
                    // Accumulated fall distance is cleared before teleporting so the player takes
                    // no fall damage on arrival.
                    player.setFallDistance(0.0F);
                    TeleportUtil.teleport(player, destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    return;
                }
                // A rejected candidate moves the search to the next index through another
                // block-then-entity round trip.
                probeExitCandidate(player, origin, candidates, index + 1, token, recoverFall);
            });
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Removing the token makes any probe steps still pending for this player stop at their
        // token check.
        exitSearches.remove(id);
        lastSafeLocations.remove(id);
        messageCooldowns.remove(id);
    }

    private List<ExitCandidate> exitCandidates(ProtectionRegion region,
                                               Location current, int distance) {
        int x = current.getBlockX();
        int z = current.getBlockZ();
        // The player's position is clamped onto the region's footprint, so each face candidate
        // lines up with the player. A player at x 15 next to a region ending at x 10 uses x 10.
        int clampedX = Math.max(region.getMinX(), Math.min(region.getMaxX(), x));
        int clampedZ = Math.max(region.getMinZ(), Math.min(region.getMaxZ(), z));

        List<ExitCandidate> candidates = new ArrayList<>(4);
        addCandidate(candidates, region.getMinX() - distance, clampedZ);
        addCandidate(candidates, region.getMaxX() + distance, clampedZ);
        addCandidate(candidates, clampedX, region.getMinZ() - distance);
        addCandidate(candidates, clampedX, region.getMaxZ() + distance);
        return candidates;
    }

    /**
     * Duplicates are rejected by record equality on x, z and a null y. A last-safe candidate with
     * a stored height is not equal to one for the same column, so that column can appear twice.
     */
    private void addCandidate(List<ExitCandidate> candidates, int x, int z) {
        ExitCandidate candidate = new ExitCandidate(x, z, null);
        if (!candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    /**
     * A spot counts as safe when its y lies strictly between minHeight and maxHeight-1, the feet
     * and head blocks are passable and not liquid, and the block below is solid, not liquid, and
     * none of the three blocks is hazardous.
     */
    private boolean isSafe(Location location) {
        World world = location.getWorld();
        if (world == null || location.getY() <= world.getMinHeight()
                || location.getY() >= world.getMaxHeight() - 1) {
            return false;
        }
        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block below = feet.getRelative(BlockFace.DOWN);
        return feet.isPassable() && head.isPassable()
                && !feet.isLiquid() && !head.isLiquid() && !below.isLiquid()
                && below.getType().isSolid()
                && !isDangerous(feet) && !isDangerous(head) && !isDangerous(below);
    }

    /**
     * These block types harm or trap a player standing in or on them.
     */
    private boolean isDangerous(Block block) {
        Material type = block.getType();
        return type == Material.LAVA
                || type == Material.FIRE
                || type == Material.SOUL_FIRE
                || type == Material.CAMPFIRE
                || type == Material.SOUL_CAMPFIRE
                || type == Material.CACTUS
                || type == Material.MAGMA_BLOCK
                || type == Material.POWDER_SNOW;
    }

    private void sendBlockedWithCooldown(Player player, FlagCheckResult result) {
        long now = System.currentTimeMillis();
        long lastMessage = messageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // With a message sent at t=0, an attempt at 400 ms is dropped and one at 1000 ms is sent.
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }
        messageCooldowns.put(player.getUniqueId(), now);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    private void sendEnterMessage(Player player, ProtectionRegion region) {
        // Chat uses the region's own text, while the title, subtitle and action bar use texts from
        // the config that are shared by all regions and filled with this region's placeholders.
        if (region == null || !region.isEnterMessageEnabled()) {
            return;
        }
        Map<String, String> placeholders = placeholders(player, region);
        if (configManager.enterChatMessagesEnabled()) {
            messagesManager.sendRaw(player, region.getEnterMessage(), placeholders);
        }
        sendTitle(player,
                configManager.enterTitleMessagesEnabled(), configManager.enterTitleMessage(),
                configManager.enterSubtitleMessagesEnabled(), configManager.enterSubtitleMessage(), placeholders);
        if (configManager.enterActionbarMessagesEnabled()
                && !messagesManager.isRawMessageDisabled(player, configManager.enterActionbarMessage(), placeholders)) {
            TextUtil.actionBar(player, messagesManager.rawComponent(player, configManager.enterActionbarMessage(), placeholders));
        }
    }

    private void sendLeaveMessage(Player player, ProtectionRegion region) {
        // This mirrors sendEnterMessage, using the leave settings.
        if (region == null || !region.isLeaveMessageEnabled()) {
            return;
        }
        Map<String, String> placeholders = placeholders(player, region);
        if (configManager.leaveChatMessagesEnabled()) {
            messagesManager.sendRaw(player, region.getLeaveMessage(), placeholders);
        }
        sendTitle(player,
                configManager.leaveTitleMessagesEnabled(), configManager.leaveTitleMessage(),
                configManager.leaveSubtitleMessagesEnabled(), configManager.leaveSubtitleMessage(), placeholders);
        if (configManager.leaveActionbarMessagesEnabled()
                && !messagesManager.isRawMessageDisabled(player, configManager.leaveActionbarMessage(), placeholders)) {
            TextUtil.actionBar(player, messagesManager.rawComponent(player, configManager.leaveActionbarMessage(), placeholders));
        }
    }

    private void sendTitle(Player player, boolean titleEnabled, String titleText,
                           boolean subtitleEnabled, String subtitleText, Map<String, String> placeholders) {
        // A part is shown only if it is enabled in the config and the messages manager does not
        // consider its rendered text disabled. If only one part is shown, the other is sent as an
        // empty component.
        boolean showTitle = titleEnabled && !messagesManager.isRawMessageDisabled(player, titleText, placeholders);
        boolean showSubtitle = subtitleEnabled && !messagesManager.isRawMessageDisabled(player, subtitleText, placeholders);
        if (!showTitle && !showSubtitle) {
            return;
        }
        Component title = showTitle
                ? messagesManager.rawComponent(player, titleText, placeholders)
                : Component.empty();
        Component subtitle = showSubtitle
                ? messagesManager.rawComponent(player, subtitleText, placeholders)
                : Component.empty();
        TextUtil.title(player,
                title,
                subtitle,
                configManager.messageTitleFadeInTicks(),
                configManager.messageTitleStayTicks(),
                configManager.messageTitleFadeOutTicks());
    }

    private Map<String, String> placeholders(Player player, ProtectionRegion region) {
        // Map.of rejects null values, so each of these getters must return non-null for the
        // messages to be sent.
        return Map.of(
                "player", player.getName(),
                "region", region.getName(),
                "owner", region.getOwnerName(),
                "radius", Integer.toString(region.getRadius()),
                "x_radius", Integer.toString(region.getXRadius()),
                "y_radius", Integer.toString(region.getYRadius()),
                "z_radius", Integer.toString(region.getZRadius())
        );
    }

    // y is null when the height should be taken from the highest block at the column
    private record ExitCandidate(int x, int z, Double y) {
        /**
         * This is the horizontal distance squared from the column's centre. For column (3,4) and a
         * player at (0.5,0.5), it gives 3² + 3.5² = 21.25.
         */
        private double distanceSquared(Location location) {
            double deltaX = x + 0.5D - location.getX();
            double deltaZ = z + 0.5D - location.getZ();
            return deltaX * deltaX + deltaZ * deltaZ;
        }
    }
}
