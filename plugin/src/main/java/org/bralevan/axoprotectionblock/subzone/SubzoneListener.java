/*
 * Listens to Bukkit events for subzone marker blocks: wand clicks, placing or breaking markers,
 * and chunk load and unload. Placing is done in two phases. The HIGHEST place handler binds the
 * marker, swaps the block and stores the result in the placed map. The MONITOR handler then
 * removes that entry and either keeps the marker or clears it, depending on whether a later
 * handler cancelled. Most handlers decide whether a block is protected only by whether
 * service.atMarker returns non-null.
 */
package org.bralevan.axoprotectionblock.subzone;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class SubzoneListener implements Listener {
    private final AxoProtectionBlock plugin;
    private final SubzoneService service;
    // Markers bound while placing; settled (kept or rolled back) in the MONITOR handler
    private final Map<BlockPlaceEvent, SubzoneService.MarkerRef> placed = Collections.synchronizedMap(new IdentityHashMap<>());

    public SubzoneListener(AxoProtectionBlock plugin) {
        this.plugin = plugin;
        this.service = plugin.subzoneService();
    }

    /**
     * Runs at LOWEST, so a cancelled wand click is skipped by later handlers that ignore cancelled
     * events.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void interact(PlayerInteractEvent event) {
        String tag = service.itemTag(event.getItem());

        // While subzones are disabled, the wand gets no special handling and falls through to the
        // marker check below.
        if ("wand".equals(tag) && service.enabled()) {
            event.setCancelled(true);

            // Off-hand events and clicks on no block stay cancelled but select nothing.
            if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) {
                return;
            }

            // The action's enum name is compared with the configured names. With the defaults, a
            // right-click on a block gives first=false and second=true, so point B is selected. If
            // both settings name the same action, first is true and point A is chosen.
            String action = event.getAction().name();
            boolean first = action.equals(service.config().getString("subzones.selection.wand.point-a-action", "LEFT_CLICK_BLOCK"));
            boolean second = action.equals(service.config().getString("subzones.selection.wand.point-b-action", "RIGHT_CLICK_BLOCK"));

            if (first || second) {
                service.safely(event.getPlayer(), () -> service.select(event.getPlayer(), event.getClickedBlock(), first));
            }
            return;
        }

        if (event.getClickedBlock() == null) return;

        SubzoneService.MarkerRef ref = service.atMarker(event.getClickedBlock());
        if (ref == null) return;

        // Every interaction with a marker is cancelled, from any hand and with any action.
        event.setCancelled(true);

        if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.getHand() == EquipmentSlot.HAND
                && service.config().getBoolean("subzones.block.open-menu-on-right-click", true)) {
            // The edit check on the parent region runs inside the same safely block, before the
            // menu opens.
            service.safely(event.getPlayer(), () -> {
                service.require(event.getPlayer(), ref.parent(), "edit");
                plugin.menuManager().openSubzoneMenu(event.getPlayer(), ref.parent().getId(), ref.zone().id());
            });
        }
    }

    /**
     * HIGHEST with ignoreCancelled: placements already cancelled are left alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        String tag = service.itemTag(event.getItemInHand());

        // Multi-block placements are cancelled if any of the blocks they replace is a marker.
        if (event instanceof BlockMultiPlaceEvent multi &&
                multi.getReplacedBlockStates().stream().anyMatch(state -> service.atMarker(state.getBlock()) != null)) {
            event.setCancelled(true);
            return;
        }

        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
            return;
        }

        // Items with no tag get no further handling here.
        if (tag == null) return;

        if (tag.equals("wand")) {
            event.setCancelled(true);
            return;
        }

        try {
            // A marker may only go into air, and the placed block must be a barrier. Anything else
            // is rejected through the catch below.
            if (!MaterialCompatibility.isAir(event.getBlockReplacedState().getType()) ||
                    event.getBlock().getType() != Material.BARRIER) {
                throw new IllegalArgumentException("subzone-marker-unsafe");
            }

            // The tag must be exactly two UUIDs joined by one colon. A malformed UUID also throws
            // IllegalArgumentException, and the catch turns it into a cancel.
            String[] ids = tag.split(":");
            if (ids.length != 2) throw new IllegalArgumentException("subzone-not-found");

            UUID parent = UUID.fromString(ids[0]);
            UUID zone = UUID.fromString(ids[1]);

            service.bindMarker(event.getPlayer(), parent, zone, event.getBlock());
            // The barrier is swapped for the configured material, lodestone by default. Passing
            // false applies no physics on the swap.
            event.getBlock().setType(service.material("block.material", Material.LODESTONE), false);

            // The MarkerRef is read back after binding and keyed by this event object's identity,
            // so the MONITOR handler can find it.
            placed.put(event, service.atMarker(event.getBlock()));
        } catch (IllegalArgumentException e) {
            event.setCancelled(true);
            service.message(event.getPlayer(), "subzone-marker-unsafe", Map.of());
        }
    }

    /**
     * MONITOR without ignoreCancelled runs last and also sees events cancelled after the HIGHEST
     * handler. The entry is removed first so it never stays in the map.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void placed(BlockPlaceEvent event) {
        SubzoneService.MarkerRef ref = placed.remove(event);
        if (ref == null) return;

        // Rollback clears the marker only if the stored zone still has the marker recorded in ref,
        // so a binding made since then is not erased. The change is then saved asynchronously.
        if (event.isCancelled()) {
            plugin.regionManager().mutateSubzones(ref.parent().getId(), p -> {
                Subzone zone = p.getSubzones().get(ref.zone().id());
                if (zone != null && Objects.equals(zone.marker(), ref.zone().marker())) {
                    p.setSubzones(p.getSubzones().replace(zone.withMarker(null)));
                }
            });

            plugin.regionManager().saveAsync();
        } else {
            service.refreshMarker(ref.parent().getId(), ref.zone().id());
        }
    }

    /**
     * A marker can be broken only by a region manager or a holder of the admin permission, and
     * only when protect-from-breaking is false. Such a break drops no items and no XP. With the
     * default of true, even managers are cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        SubzoneService.MarkerRef ref = service.atMarker(event.getBlock());
        if (ref == null) return;

        boolean manager = ref.parent().isManager(event.getPlayer().getUniqueId())
                || event.getPlayer().hasPermission("axoprotectionblock.admin");

        if (manager && !service.config().getBoolean("subzones.block.protect-from-breaking", true)) {
            event.setDropItems(false);
            event.setExpToDrop(0);
        } else {
            event.setCancelled(true);
        }
    }

    /**
     * Runs only for breaks that went through. The block has not been removed yet, so atMarker
     * still resolves it. The same guard as the placement rollback clears the marker, then its
     * hologram is removed and the change is saved.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent event) {
        SubzoneService.MarkerRef ref = service.atMarker(event.getBlock());
        if (ref == null) return;

        plugin.regionManager().mutateSubzones(ref.parent().getId(), p -> {
            Subzone zone = p.getSubzones().get(ref.zone().id());
            if (zone != null && Objects.equals(zone.marker(), ref.zone().marker())) {
                p.setSubzones(p.getSubzones().replace(zone.withMarker(null)));
            }
        });

        plugin.hologramManager().removeSubzoneHologram(
                event.getBlock().getWorld(),
                ref.zone().id(),
                ref.zone().marker()
        );

        plugin.regionManager().saveAsync();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void explode(EntityExplodeEvent event) {
        // Markers are taken out of the explosion's block list, so they survive while the rest of
        // the explosion goes ahead.
        event.blockList().removeIf(block -> service.atMarker(block) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void explode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> service.atMarker(block) != null);
    }

    /**
     * True if any moved block is a marker, or if the block next to it in the given direction is
     * one. For an eastward push, a block at x=5 and the block at x=6 are both checked.
     */
    private boolean piston(List<Block> blocks, BlockFace direction) {
        return blocks.stream().anyMatch(block ->
                service.atMarker(block) != null ||
                        service.atMarker(block.getRelative(direction)) != null
        );
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent event) {
        if (piston(event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent event) {
        // The neighbour checked is on the opposite face to the event's direction.
        if (piston(event.getBlocks(), event.getDirection().getOppositeFace())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityChange(EntityChangeBlockEvent event) {
        // This handler and the similar ones down to flow cancel the event whenever its target
        // block resolves to a marker.
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void burn(BlockBurnEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void ignite(BlockIgniteEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void prime(TNTPrimeEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void decay(LeavesDecayEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void grow(BlockGrowEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fertilize(BlockFertilizeEvent event) {
        // Only marker block states are removed from the list, so the rest of the fertilizing or
        // structure growth goes ahead.
        event.getBlocks().removeIf(state -> service.atMarker(state.getBlock()) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void structure(StructureGrowEvent event) {
        event.getBlocks().removeIf(state -> service.atMarker(state.getBlock()) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fade(BlockFadeEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void form(BlockFormEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void spread(BlockSpreadEvent event) {
        if (service.atMarker(event.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void flow(BlockFromToEvent event) {
        // The destination block is tested, so liquid cannot flow into a marker.
        if (service.atMarker(event.getToBlock()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        service.clear(event.getPlayer());
    }

    @EventHandler
    public void load(ChunkLoadEvent event) {
        refreshChunk(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ(), true);
    }

    @EventHandler
    public void unload(ChunkUnloadEvent event) {
        refreshChunk(event.getWorld().getName(), event.getChunk().getX(), event.getChunk().getZ(), false);
    }

    /**
     * Goes over the markers the region manager lists for the chunk. On load, each marker is
     * refreshed. On unload, only its hologram is removed, in the world looked up by name.
     */
    private void refreshChunk(String world, int x, int z, boolean load) {
        for (RegionManager.SubzoneMarker ref :
                plugin.regionManager().getSubzoneMarkersInChunk(world, x, z)) {

            if (load) {
                service.refreshMarker(ref.parent().getId(), ref.zone().id());
            } else {
                plugin.hologramManager().removeSubzoneHologram(
                        Bukkit.getWorld(world),
                        ref.zone().id(),
                        ref.zone().marker()
                );
            }
        }
    }
}
