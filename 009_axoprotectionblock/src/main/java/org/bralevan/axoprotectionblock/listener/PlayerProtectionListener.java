/*
 * Enforces each region's ENTRY flag whenever a player moves between blocks, teleports, uses a
 * portal or joins. For every case it resolves region queries for the origin and target through
 * FlagManager, then cancels transitions that are not allowed. It also schedules ejection of
 * players who are standing where entry is already denied. Combat-tagged players must pass a combat
 * entry check first, and a denial there may fire a ProtectionCombatBorderEvent and draw a border.
 * Allowed crossings between different merge territories trigger leave messages, then enter
 * messages. Ejection searches outward from the blocking regions' edges for a standable spot the
 * player may enter, with world spawn as the last resort.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps no region state of its own: every decision comes from FlagManager, and the only mutable
 * field is the per-player cooldown map for blocked notices.
 */
public final class PlayerProtectionListener implements Listener {

    /**
     * Move events arrive many times per second, so without this gap a player pushing against a
     * border would get a notice on nearly every event.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 1000L;
    /**
     * How many blocks past a region edge the exit search reaches before giving up on that region.
     */
    private static final int SAFE_EXIT_MAX_DISTANCE = 16;

    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final FlagManager flagManager;
    private final CombatTagManager combatTagManager;
    private final RegionVisualizer regionVisualizer;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Holds the epoch-millisecond time of the last blocked notice for each player UUID. A missing
     * entry reads as 0, so a player's first notice is always sent.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public PlayerProtectionListener(
            ConfigManager configManager,
            MessagesManager messagesManager,
            FlagManager flagManager,
            CombatTagManager combatTagManager,
            RegionVisualizer regionVisualizer,
            SchedulerAdapter schedulerAdapter
    ) {
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.flagManager = flagManager;
        this.combatTagManager = combatTagManager;
        this.regionVisualizer = regionVisualizer;
        this.schedulerAdapter = schedulerAdapter;
    }

    /**
     * HIGHEST lets this cancel and rewrite the move after most other handlers have acted, and
     * ignoreCancelled skips moves that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) {
            return;
        }

        // Only block-to-block changes are checked, so region resolution runs at most once per
        // block crossed. For example, moving from x 10.2 to x 10.9 stays in block 10 and returns
        // here.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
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

        // With the same regions at both ends nothing was crossed, yet the player may still stand
        // where ENTRY is now denied, for instance after a flag changed. In that case movement is
        // frozen and an ejection is scheduled.
        if (fromQuery.sameRegions(toQuery)) {
            FlagCheckResult currentResult = flagManager.check(player, toQuery, ProtectionFlag.ENTRY);
            if (currentResult.denied()) {
                blockMovement(event, player, from, currentResult);
                ejectFromIllegalRegion(player, currentResult);
            }
            return;
        }

        // For a combat-tagged player this may return the combat denial instead of the ordinary
        // entry result.
        FlagCheckResult entryResult = validateEntryTransition(player, fromQuery, toQuery);

        if (entryResult.allowed()) {
            // Crossings inside one merge territory stay silent. Leave is sent before enter so the
            // messages arrive in travel order.
            if (!fromQuery.sameMergeTerritory(toQuery)) {
                sendLeaveMessage(player, fromQuery.primaryRegion());
                sendEnterMessage(player, toQuery.primaryRegion());
            }
            return;
        }

        // After snapping back, the origin itself is checked, so a player whose origin is also
        // denied is moved out rather than frozen in place.
        blockMovement(event, player, from, entryResult);
        ejectIfCurrentLocationIsIllegal(player, fromQuery);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        handleTeleport(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        handleTeleport(event);
    }

    /**
     * PlayerPortalEvent extends PlayerTeleportEvent, so both handlers share this path. Unlike a
     * move, a denied teleport is simply cancelled with no target rewrite, and no region messages
     * are sent until the MONITOR stage.
     */
    private void handleTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();

        if (to == null || to.getWorld() == null || from.getWorld() == null) {
            return;
        }

        RegionQuery fromQuery = flagManager.resolve(from);
        RegionQuery toQuery = flagManager.resolve(to);
        Player player = event.getPlayer();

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
     * MONITOR with ignoreCancelled means only teleports that survived every other handler,
     * including handleTeleport, get messages and the follow-up check.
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

        // The same regions at both ends mean there is nothing to announce and no new region to
        // verify.
        if (fromQuery.sameRegions(toQuery)) {
            return;
        }

        Player player = event.getPlayer();
        if (!fromQuery.sameMergeTerritory(toQuery)) {
            sendLeaveMessage(player, fromQuery.primaryRegion());
            sendEnterMessage(player, toQuery.primaryRegion());
        }

        // Deferred through the scheduler and resolved from the player's live location rather than
        // the event target, so the check looks at wherever the player actually stands when it
        // runs.
        schedulerAdapter.runAtEntity(player, () -> ejectIfCurrentLocationIsIllegal(player, flagManager.resolve(player.getLocation())));
    }

    /**
     * No ignoreCancelled here, since a join cannot be cancelled. The delay of 1 lets the player be
     * placed before the check, so someone who logged out inside a region they may no longer enter
     * gets moved out.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        schedulerAdapter.runDelayedAtEntity(player,
                () -> ejectIfCurrentLocationIsIllegal(player, flagManager.resolve(player.getLocation())),
                1L
        );
    }

    /**
     * The combat check goes first, and its denial returns early so its message and border win. If
     * the player is untagged or combat allows the move, the ordinary entry check decides.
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
     * Region snapshots go into a cancellable API event. Cancelling it only suppresses the drawn
     * border, because the movement stays blocked either way.
     */
    private void showCombatBorder(Player player, FlagCheckResult result) {
        List<ProtectionRegion> regions = combatBorderRegions(result);
        ProtectionCombatBorderEvent event = new ProtectionCombatBorderEvent(
                player,
                regions.stream().map(SnapshotMapper::toSnapshot).toList(),
                result.reason()
        );
        Bukkit.getPluginManager().callEvent(event);

        if (!event.isCancelled()) {
            regionVisualizer.showCombatBorder(player, regions);
        }
    }

    /**
     * Prefers the regions that actually blocked the player. When the result names none, all
     * matched regions are used so the border still has something to outline.
     */
    private List<ProtectionRegion> combatBorderRegions(FlagCheckResult result) {
        return result.blockingRegions().isEmpty() ? result.matchedRegions() : result.blockingRegions();
    }

    /**
     * setTo(from) as well as cancelling puts the player back at the exact pre-move location.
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

    /**
     * Runs later on the entity's scheduler, and by then the player may have logged out or walked
     * out. That is why online status and the live location are checked again before teleporting.
     */
    private void ejectFromIllegalRegion(Player player, FlagCheckResult result) {
        schedulerAdapter.runAtEntity(player, () -> {
            if (!player.isOnline()) {
                return;
            }

            FlagCheckResult currentResult = flagManager.check(player, player.getLocation(), ProtectionFlag.ENTRY);
            if (currentResult.allowed()) {
                return;
            }

            // Fall back to the regions from the original check when the re-check reports none
            List<ProtectionRegion> blockingRegions = currentResult.blockingRegions().isEmpty()
                    ? result.blockingRegions()
                    : currentResult.blockingRegions();

            // If neither an edge spot nor spawn qualifies, no teleport happens and the player
            // stays where they are.
            findSafeExitLocation(player, blockingRegions)
                    .ifPresent(location -> TeleportUtil.teleport(player, location, PlayerTeleportEvent.TeleportCause.PLUGIN));
        });
    }

    /**
     * The blocking regions are tried in list order, or every region at the player's position if
     * none were given. The first spot found wins, and world spawn is tried only after all of them
     * fail.
     */
    private Optional<Location> findSafeExitLocation(Player player, List<ProtectionRegion> blockingRegions) {
        Location current = player.getLocation();
        World world = current.getWorld();
        if (world == null) {
            return Optional.empty();
        }

        List<ProtectionRegion> regions = blockingRegions == null || blockingRegions.isEmpty()
                ? flagManager.resolve(current).regions()
                : blockingRegions;

        for (ProtectionRegion region : regions) {
            Optional<Location> safeLocation = findSafeExitLocation(player, region, current);
            if (safeLocation.isPresent()) {
                return safeLocation;
            }
        }

        return findAllowedSpawnLocation(player, world, current);
    }

    // Probes points just outside each region edge, moving further out one block at a time
    private Optional<Location> findSafeExitLocation(Player player, ProtectionRegion region, Location current) {
        World world = current.getWorld();
        if (region == null || world == null || !region.getWorldName().equals(world.getName())) {
            return Optional.empty();
        }

        // Rings are tried nearest first. The up to four points one block past each edge are all
        // checked before any point two blocks out. Within a ring, sorting by horizontal distance
        // from the player makes the nearest edge win.
        for (int distance = 1; distance <= SAFE_EXIT_MAX_DISTANCE; distance++) {
            List<ExitCandidate> candidates = exitCandidates(region, current, distance);
            candidates.sort(Comparator.comparingDouble(candidate -> candidate.distanceSquared(current)));

            for (ExitCandidate candidate : candidates) {
                Optional<Location> safeLocation = safeLocationAt(player, region, world, candidate.x(), candidate.z(), current);
                if (safeLocation.isPresent()) {
                    return safeLocation;
                }
            }
        }

        return Optional.empty();
    }

    /**
     * The player's column is first clamped onto the region's box, then pushed out past each of the
     * four sides. For example, a region spanning X 0..10 and Z 0..10, a player at (3, 8) and
     * distance 2 give (-2, 8), (12, 8), (3, -2) and (3, 12). A player at x 15 would be clamped to
     * x 10.
     */
    private List<ExitCandidate> exitCandidates(ProtectionRegion region, Location current, int distance) {
        int x = current.getBlockX();
        int z = current.getBlockZ();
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
     * Record equality compares x and z by value, so a point already in the list is not added
     * twice.
     */
    private void addCandidate(List<ExitCandidate> candidates, int x, int z) {
        ExitCandidate candidate = new ExitCandidate(x, z);
        if (!candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    private Optional<Location> safeLocationAt(Player player, ProtectionRegion blockedRegion, World world, int x, int z, Location current) {
        // Stands one above the highest block, clamped to the range minHeight+1 to maxHeight-2 so
        // feet and head both fit. With heights -64..320, a surface at 70 gives y 71, and a surface
        // at 319 is clamped to 318.
        int y = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, world.getHighestBlockYAt(x, z) + 1));
        Location candidate = new Location(world, x + 0.5D, y, z + 0.5D, current.getYaw(), current.getPitch());

        // Rejects any spot that region.contains still reports as inside the region being left.
        if (blockedRegion.contains(world.getName(), candidate.getBlockX(), candidate.getBlockY(), candidate.getBlockZ())) {
            return Optional.empty();
        }

        if (!isSafe(candidate)) {
            return Optional.empty();
        }

        // The spot must also be enterable under whatever regions cover it, or the teleport would
        // drop the player into another denied region.
        if (flagManager.check(player, flagManager.resolve(candidate), ProtectionFlag.ENTRY).denied()) {
            return Optional.empty();
        }

        return Optional.of(candidate);
    }

    /**
     * Uses the same height clamp and block centring as the edge candidates and keeps the player's
     * facing. The spawn is cloned first so the world's own spawn location is not modified.
     */
    private Optional<Location> findAllowedSpawnLocation(Player player, World world, Location current) {
        Location spawn = world.getSpawnLocation().clone();
        int y = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, world.getHighestBlockYAt(spawn.getBlockX(), spawn.getBlockZ()) + 1));
        spawn.setY(y);
        spawn.setX(spawn.getBlockX() + 0.5D);
        spawn.setZ(spawn.getBlockZ() + 0.5D);
        spawn.setYaw(current.getYaw());
        spawn.setPitch(current.getPitch());

        if (!isSafe(spawn)) {
            return Optional.empty();
        }

        if (flagManager.check(player, flagManager.resolve(spawn), ProtectionFlag.ENTRY).denied()) {
            return Optional.empty();
        }

        return Optional.of(spawn);
    }

    /**
     * Requires passable, non-liquid feet and head blocks over a solid, non-liquid floor, with none
     * of the three blocks dangerous. The Y range check rejects spots at the world floor or where
     * the head would be at or above the top.
     */
    private boolean isSafe(Location location) {
        World world = location.getWorld();
        if (world == null || location.getY() <= world.getMinHeight() || location.getY() >= world.getMaxHeight() - 1) {
            return false;
        }

        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block below = feet.getRelative(BlockFace.DOWN);

        return feet.isPassable()
                && head.isPassable()
                && !feet.isLiquid()
                && !head.isLiquid()
                && !below.isLiquid()
                && below.getType().isSolid()
                && !isDangerous(feet)
                && !isDangerous(head)
                && !isDangerous(below);
    }

    /**
     * These are block types that burn, hurt or trap a player standing in or on them.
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

    /**
     * The timestamp changes only when a notice is actually sent, so the gap is measured from the
     * last delivered notice. Attempts at 0, 400 and 1100 ms send at 0 and 1100.
     */
    private void sendBlockedWithCooldown(Player player, FlagCheckResult result) {
        long now = System.currentTimeMillis();
        long lastMessage = messageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        messageCooldowns.put(player.getUniqueId(), now);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    /**
     * A null region, meaning no primary region at the destination, sends nothing. Chat uses the
     * region's own enter text, while title, subtitle and action bar use config templates filled
     * with the same placeholders.
     */
    private void sendEnterMessage(Player player, ProtectionRegion region) {
        if (region == null || !region.isEnterMessageEnabled()) {
            return;
        }

        Map<String, String> placeholders = placeholders(player, region);

        if (configManager.enterChatMessagesEnabled()) {
            messagesManager.sendRaw(player, region.getEnterMessage(), placeholders);
        }
        sendTitle(player,
                configManager.enterTitleMessagesEnabled(), configManager.enterTitleMessage(),
                configManager.enterSubtitleMessagesEnabled(), configManager.enterSubtitleMessage(),
                placeholders);
        if (configManager.enterActionbarMessagesEnabled()
                && !messagesManager.isRawMessageDisabled(player, configManager.enterActionbarMessage(), placeholders)) {
            TextUtil.actionBar(player, messagesManager.rawComponent(player, configManager.enterActionbarMessage(), placeholders));
        }
    }

    /**
     * Mirrors sendEnterMessage, using the region's leave text and the leave-side config switches
     * and templates.
     */
    private void sendLeaveMessage(Player player, ProtectionRegion region) {
        if (region == null || !region.isLeaveMessageEnabled()) {
            return;
        }

        Map<String, String> placeholders = placeholders(player, region);

        if (configManager.leaveChatMessagesEnabled()) {
            messagesManager.sendRaw(player, region.getLeaveMessage(), placeholders);
        }
        sendTitle(player,
                configManager.leaveTitleMessagesEnabled(), configManager.leaveTitleMessage(),
                configManager.leaveSubtitleMessagesEnabled(), configManager.leaveSubtitleMessage(),
                placeholders);
        if (configManager.leaveActionbarMessagesEnabled()
                && !messagesManager.isRawMessageDisabled(player, configManager.leaveActionbarMessage(), placeholders)) {
            TextUtil.actionBar(player, messagesManager.rawComponent(player, configManager.leaveActionbarMessage(), placeholders));
        }
    }

    /**
     * Each line is shown only if config enables it and messagesManager does not report its
     * rendered text as disabled. With both lines off nothing is sent; otherwise a missing line
     * becomes an empty component.
     */
    private void sendTitle(
            Player player,
            boolean titleEnabled,
            String titleText,
            boolean subtitleEnabled,
            String subtitleText,
            Map<String, String> placeholders
    ) {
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
        TextUtil.title(
                player,
                title,
                subtitle,
                configManager.messageTitleFadeInTicks(),
                configManager.messageTitleStayTicks(),
                configManager.messageTitleFadeOutTicks()
        );
    }

    /**
     * Map.of throws on null keys or values, so every getter used here must return non-null.
     */
    private Map<String, String> placeholders(Player player, ProtectionRegion region) {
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

    /**
     * Identifies a block column. Distance is measured from the column's centre at +0.5, the same
     * point safeLocationAt teleports to.
     */
    private record ExitCandidate(int x, int z) {

        private double distanceSquared(Location location) {
            double deltaX = x + 0.5D - location.getX();
            double deltaZ = z + 0.5D - location.getZ();
            return deltaX * deltaX + deltaZ * deltaZ;
        }
    }
}
