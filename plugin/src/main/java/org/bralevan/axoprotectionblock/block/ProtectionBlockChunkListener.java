package org.bralevan.axoprotectionblock.block;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Pone al día los bloques protectores de una chunk cuando se carga.
 *
 * <p>La sincronización del arranque y de los reloads solo toca las chunks cargadas;
 * las demás se sincronizan aquí: los bloques ocultos se quitan y los visibles
 * se vuelven a colocar según su tipo de bloque de protección.</p>
 */
public final class ProtectionBlockChunkListener implements Listener {

    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;

    public ProtectionBlockChunkListener(RegionManager regionManager, ProtectionBlockManager protectionBlockManager) {
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        String worldName = event.getWorld().getName();
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        for (ProtectionRegion region : regionManager.getRegionsByProtectorChunk(worldName, chunkX, chunkZ)) {
            if (region.isHidden()) {
                protectionBlockManager.clearProtectorBlock(region);
                continue;
            }
            protectionBlockManager.findType(region)
                    .ifPresent(type -> protectionBlockManager.refreshPlacedRegionBlock(region, type));
        }
    }
}
