/*
 * Routes world and player events to the hologram manager. Chunk loads and unloads are forwarded so
 * that holograms follow the lifetime of their chunks. A right-click on a hologram entity is mapped
 * back to its region and, after an access check, opens that region's manage menu. A null hologram
 * manager turns every handler into a no-op, while a null menu manager only blocks menu opening.
 */
package org.bralevan.axoprotectionblock.hologram;

import java.util.UUID;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.menu.MenuManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Mantiene los hologramas al cargar y descargar chunks, y abre el menu de gestion
 * cuando un jugador hace clic en el holograma de una proteccion.
 */
public final class HologramListener implements Listener {

    private final HologramManager hologramManager;
    private final RegionManager regionManager;
    private final MenuManager menuManager;
    private final MessagesManager messagesManager;

    public HologramListener(HologramManager hologramManager, RegionManager regionManager,
                            MenuManager menuManager, MessagesManager messagesManager) {
        this.hologramManager = hologramManager;
        this.regionManager = regionManager;
        this.menuManager = menuManager;
        this.messagesManager = messagesManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (hologramManager != null) {
            hologramManager.onChunkLoad(event.getChunk());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (hologramManager != null) {
            hologramManager.onChunkUnload(event.getChunk());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHologramInteract(PlayerInteractEntityEvent event) {
        // Only the main hand is handled, because this event fires once per hand and the menu would
        // otherwise open twice.
        if (hologramManager == null || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        UUID regionId = hologramManager.getRegionIdFromHologram(event.getRightClicked());
        // Entities that are not holograms of this plugin give null and keep their normal
        // interaction.
        if (regionId == null) {
            return;
        }
        // The event is cancelled as soon as the entity is known to be a hologram. Even a stale
        // region id or a refused player therefore gets no default interaction with the entity.
        event.setCancelled(true);
        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            return;
        }
        Player player = event.getPlayer();
        // Managers of the region pass, and so does anyone with either admin permission. Everyone
        // else gets the not-owner message and no menu.
        if (!region.isManager(player.getUniqueId())
                && !player.hasPermission("axoprotectionblock.admin")
                && !player.hasPermission("axoprotectionblock.menu.admin")) {
            messagesManager.send(player, "not-owner");
            return;
        }
        if (menuManager == null || !menuManager.isMenusEnabled() || !menuManager.isMenuEnabled("manage")) {
            messagesManager.send(player, "menu-disabled");
            return;
        }
        menuManager.openProtectionManageMenu(player, region.getId(), false, 0);
        messagesManager.send(player, "menu-opened");
    }
}
