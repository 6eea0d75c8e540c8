/*
 * Enforces region entry rules when players walk or teleport, and shows region enter and leave
 * messages. Each path resolves a RegionQuery for the source and the destination, and stops early
 * when both cover the same regions. Checks run in a fixed order: a combat-entry check for
 * combat-tagged players, then the ENTRY flag, and for teleports a teleport-in rule from each
 * region's block type. Denials cancel the move and send a message under a per-player one-second
 * cooldown. Teleport enter and leave messages come only from the MONITOR handler.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.combat.CombatTagManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.FlagCheckResult;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerProtectionListener implements Listener {

    /**
     * Twice the entity listener's cooldown, because walking into a blocked border can fire a
     * denial on almost every move event.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 1000L;

    private final MessagesManager messagesManager;
    private final FlagManager flagManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final CombatTagManager combatTagManager;
    /**
     * Maps a player UUID to the epoch-millis time of the last denial message; this map is separate
     * from the entity listener's.
     */
    private final Map<UUID, Long> messageCooldowns = new ConcurrentHashMap<>();

    public PlayerProtectionListener(
        MessagesManager messagesManager,
        FlagManager flagManager,
        ProtectionBlockManager protectionBlockManager,
        CombatTagManager combatTagManager
    ) {
        this.messagesManager = messagesManager;
        this.flagManager = flagManager;
        this.protectionBlockManager = protectionBlockManager;
        this.combatTagManager = combatTagManager;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Moves that stay within one block, such as turning the head, never trigger region
        // lookups.
        if (!event.hasChangedBlock()) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || from.getWorld() == null) {
            return;
        }

        RegionQuery fromQuery = flagManager.resolve(from);
        RegionQuery toQuery = flagManager.resolve(to);
        // Nothing is checked or announced unless the set of regions actually changes.
        if (fromQuery.sameRegions(toQuery)) {
            return;
        }

        Player player = event.getPlayer();
        // The combat check runs before ENTRY, so a tagged player blocked for combat sees the
        // combat message rather than the entry one.
        if (combatTagManager.isTagged(player)) {
            FlagCheckResult combatResult = flagManager.checkCombatEntry(player, fromQuery, toQuery);
            if (combatResult.denied()) {
                blockMovement(event, player, from, combatResult);
                return;
            } 
        }

        FlagCheckResult entryResult = flagManager.check(player, toQuery, ProtectionFlag.ENTRY);

        if (entryResult.allowed()) {
            // The leave message is sent before the enter message, and only the primary region of
            // each side is announced.
            sendLeaveMessage(player, fromQuery.primaryRegion());
            sendEnterMessage(player, toQuery.primaryRegion());
        } else {
            blockMovement(event, player, from, entryResult);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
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
        if (combatTagManager.isTagged(player)) {
            FlagCheckResult combatResult = flagManager.checkCombatEntry(player, fromQuery, toQuery);
            if (combatResult.denied()) {
                event.setCancelled(true);
                sendBlockedWithCooldown(player, combatResult);
                return;
            } 
        }

        FlagCheckResult entryResult = flagManager.check(player, toQuery, ProtectionFlag.ENTRY);
        if (entryResult.denied()) {
            event.setCancelled(true);
            sendBlockedWithCooldown(player, entryResult);
            return;
        }

        // Runs only after ENTRY passes, so a teleport can be refused by the region type even where
        // walking in is allowed.
        FlagCheckResult teleportInResult = checkTeleportIn(player, fromQuery, toQuery);
        if (teleportInResult.denied()) {
            event.setCancelled(true);
            sendBlockedWithCooldown(player, teleportInResult);
        } 
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleportComplete(PlayerTeleportEvent event) {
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

        sendLeaveMessage(player, fromQuery.primaryRegion());
        sendEnterMessage(player, toQuery.primaryRegion());
    }

    private FlagCheckResult checkTeleportIn(Player player, RegionQuery fromQuery, RegionQuery toQuery) {
        if (toQuery == null || toQuery.isEmpty() || PermissionUtil.hasBypass(player)) {
            // A teleport with no destination regions, or by a player with bypass permission, is
            // allowed outright.
            return FlagCheckResult.allow(ProtectionFlag.ENTRY, "teleport-in:allowed", toQuery == null ? List.of() : toQuery.regions());
        }

        List<ProtectionRegion> blocking = new ArrayList<>();
        for (ProtectionRegion region : toQuery.regions()) {
            // Regions the player is already inside, or is trusted in, never block. For example,
            // teleporting deeper into a region you stand in is fine.
            if ((fromQuery != null && fromQuery.contains(region.getId())) || region.isTrusted(player.getUniqueId())) {
                continue;
            }

            // A region whose block type can't be found is treated as not preventing teleport-in.
            boolean preventTeleportIn = protectionBlockManager.findType(region)
                .map(type -> type.player().preventTeleportIn())
                .orElse(false);
            if (preventTeleportIn) {
                blocking.add(region);
            }
        }

        if (blocking.isEmpty()) {
            return FlagCheckResult.allow(ProtectionFlag.ENTRY, "teleport-in:allowed", toQuery.regions());
        }

        // Example: destination regions A and B, with the player trusted in A and B's type
        // preventing teleport-in; the result lists A and B and blocks on [B].
        return FlagCheckResult.deny(
            ProtectionFlag.ENTRY,
            "blocked-action",
            "teleport-in:blocked",
            toQuery.regions(),
            blocking
        );
    }

    private void blockMovement(PlayerMoveEvent event, Player player, Location from, FlagCheckResult result) {
        event.setCancelled(true);
        // Besides cancelling, the destination is reset to the source location.
        event.setTo(from);
        sendBlockedWithCooldown(player, result);
    }

    private void sendBlockedWithCooldown(Player player, FlagCheckResult result) {
        long now = System.currentTimeMillis();
        // A player with no entry defaults to 0, so their first denial always sends a message.
        long lastMessage = messageCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        messageCooldowns.put(player.getUniqueId(), now);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    private void sendEnterMessage(Player player, ProtectionRegion region) {
        if (region == null) {
            return;
        }
        messagesManager.sendRaw(player, region.getEnterMessage(), placeholders(player, region));
    }

    private void sendLeaveMessage(Player player, ProtectionRegion region) {
        if (region == null) {
            return;
        }
        messagesManager.sendRaw(player, region.getLeaveMessage(), placeholders(player, region));
    }

    private Map<String, String> placeholders(Player player, ProtectionRegion region) {
        // Map.of throws NullPointerException on any null value, so the player name, region name
        // and owner name must all be non-null here.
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
}
