package org.bralevan.axoprotectionblock.flight;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Vuelo dentro de las protecciones ("/apb fly").
 *
 * <p>Dentro de una proteccion con el vuelo activado pueden volar los dueños y copropietarios,
 * los miembros a los que no se les haya quitado y los invitados o visitantes a los que se les
 * haya dado el permiso de vuelo. El vuelo que da este manager se quita al salir de la
 * proteccion; el que dan otros plugins (o el modo creativo) no se toca, salvo que
 * {@code region-features.flight.priority-over-other-plugins} este activo: entonces quien
 * no tiene permiso de vuelo en una proteccion ajena tampoco puede volar alli con otro plugin.</p>
 */
public final class FlightManager implements Listener {

    /**
     * Also lets a player keep flight from another plugin inside a protection they are not trusted
     * in when the priority option is on.
     */
    private static final String ADMIN_PERMISSION = "axoprotectionblock.admin";

    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final SchedulerAdapter schedulerAdapter;
    /** Jugadores a los que este manager les dio el vuelo. */
    private final Set<UUID> grantedFlight = ConcurrentHashMap.newKeySet();

    public FlightManager(ConfigManager configManager, RegionManager regionManager, SchedulerAdapter schedulerAdapter) {
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.schedulerAdapter = schedulerAdapter;
    }

    /** Vuelve a evaluar el vuelo de todos los jugadores conectados (tras cambiar flags, miembros, etc.). */
    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player);
        }
    }

    /** Vuelve a evaluar el vuelo de un jugador en el hilo que le corresponde. */
    public void refresh(Player player) {
        if (player == null) {
            return;
        }
        // Runs on the player's own scheduler. The player may log out before the task runs, so it
        // is skipped then.
        schedulerAdapter.runAtEntity(player, () -> {
            if (player.isOnline()) {
                apply(player, player.getLocation());
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only re-evaluate when the block or the world changes. Moves within the same block are
        // ignored.
        if (to == null || (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()
                && from.getWorld() == to.getWorld())) {
            return;
        }
        apply(event.getPlayer(), to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // The teleport destination can be null, and then there is nothing to evaluate.
        if (event.getTo() != null) {
            apply(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // By this event the player is already in the new world, so the current location is used.
        apply(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        refresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (grantedFlight.remove(player.getUniqueId())) {
            // El vuelo de la proteccion no debe quedar guardado en los datos del jugador.
            disableFlight(player);
        }
    }

    private void apply(Player player, Location location) {
        if (player == null || location == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        GameMode gameMode = player.getGameMode();
        // These modes give flight by themselves. The grant is forgotten so this manager never
        // disables flight it did not give.
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            grantedFlight.remove(playerId);
            return;
        }
        // With the feature off, region stays null, so any flight granted earlier is withdrawn
        // below.
        ProtectionRegion region = configManager.regionFlightEnabled()
                ? regionManager.getRegionAt(location).orElse(null)
                : null;
        if (region != null && canFly(player, region)) {
            // Flight is only recorded as granted when the player did not have it yet. Flight from
            // other plugins is therefore never taken away by the region-exit path.
            if (!player.getAllowFlight()) {
                player.setAllowFlight(true);
                grantedFlight.add(playerId);
            }
            return;
        }
        // remove() is true only for flight this manager gave. Returning skips the priority check
        // for that player.
        if (grantedFlight.remove(playerId)) {
            disableFlight(player);
            return;
        }
        // With priority on, flight from another source is removed unless the player is trusted in
        // this region or is an admin.
        if (region != null
                && configManager.regionFlightPriorityEnabled()
                && player.getAllowFlight()
                && !region.isTrusted(playerId)
                && !player.hasPermission(ADMIN_PERMISSION)) {
            disableFlight(player);
        }
    }

    private boolean canFly(Player player, ProtectionRegion region) {
        if (!region.isActive() || !region.isFlightEnabled()) {
            return false;
        }
        UUID playerId = player.getUniqueId();
        // The ban is checked before the manager check, so a banned manager cannot fly.
        if (region.isBanned(playerId)) {
            return false;
        }
        if (region.isManager(playerId)) {
            return true;
        }
        // Miembros: su valor propio o el de miembros por defecto; invitados y visitantes: el suyo o el publico.
        return region.isGuestFlightAllowed(playerId) || (!region.isMember(playerId) && region.isPublicGuestFlightAllowed());
    }

    private void disableFlight(Player player) {
        // Both flags end false: the player stops flying and can no longer start again.
        if (player.isFlying()) {
            player.setFlying(false);
        }
        player.setAllowFlight(false);
    }
}
