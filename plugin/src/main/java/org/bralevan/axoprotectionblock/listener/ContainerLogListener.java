/*
 * Records items moved into or out of block containers that lie inside a region, once other
 * listeners have decided on the click or drag. Both handlers run at MONITOR, skip cancelled
 * events, find the container through the top inventory's holder and look up its region through
 * RegionManager. resolveAction sorts each click into a take or a put, then itemFor and amountFor
 * choose the stack and count that go to ProtectionLogManager. Inventories held by entities, or by
 * nothing, are never logged.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.Map;
import java.util.Optional;

import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Logs container item transfers (take/put) for AxoProtectionBlock regions.
 *
 * Only logs inventory transfers that were not cancelled.
 */
public final class ContainerLogListener implements Listener {

    private final RegionManager regionManager;
    private final ProtectionLogManager logManager;

    public ContainerLogListener(RegionManager regionManager, ProtectionLogManager logManager) {
        this.regionManager = regionManager;
        this.logManager = logManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        Location containerLoc = holderLocation(top.getHolder());
        if (containerLoc == null) return;

        Optional<ProtectionRegion> rOpt = regionManager.getRegionAt(containerLoc);
        if (rOpt.isEmpty()) return;
        ProtectionRegion region = rOpt.get();

        int topSize = top.getSize();
        // Raw slots number the top inventory first, so a raw slot below its size is a click in the
        // container. Clicks outside the window have a negative raw slot and count as not top.
        boolean clickedTop = event.getRawSlot() >= 0 && event.getRawSlot() < topSize;

        ProtectionLogAction action = resolveAction(event.getAction(), clickedTop);
        if (action == null) return;

        ItemStack item = itemFor(event, action, clickedTop);
        if (isEmpty(item)) return;

        int amount = amountFor(event.getAction(), item, event.getCurrentItem());
        logManager.log(player, region, action, containerLoc, item.getType(), amount,
            action == ProtectionLogAction.CONTAINER_TAKE ? "Item retirado de contenedor" : "Item agregado a contenedor");

        // A swap both puts the cursor stack and takes the slot's old stack, so a second take entry
        // is written. Example: holding 5 iron over a slot with 3 gold logs a put of 5 iron, then a
        // take of 3 gold.
        ItemStack swapped = event.getCurrentItem();
        if (event.getAction() == InventoryAction.SWAP_WITH_CURSOR && clickedTop && !isEmpty(swapped)) {
            logManager.log(player, region, ProtectionLogAction.CONTAINER_TAKE, containerLoc, swapped.getType(),
                swapped.getAmount(), "Item retirado de contenedor");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        Location containerLoc = holderLocation(top.getHolder());
        if (containerLoc == null) return;

        int topSize = top.getSize();
        // Amounts are summed over top slots only, and type ends as the type of the last stack
        // counted. Example: a drag that leaves 16 in each of three container slots and also
        // touches one player slot logs 48; the player slot fails the raw-slot test.
        int added = 0;
        Material type = null;

        for (Map.Entry<Integer, ItemStack> e : event.getNewItems().entrySet()) {
            int raw = e.getKey();
            if (raw < 0 || raw >= topSize) continue;
            ItemStack it = e.getValue();
            if (isEmpty(it)) continue;
            type = it.getType();
            added += it.getAmount();
        }

        if (type == null || added <= 0) return;

        // The region lookup happens only after something has actually been added to the container.
        Optional<ProtectionRegion> rOpt = regionManager.getRegionAt(containerLoc);
        if (rOpt.isEmpty()) return;

        logManager.log(player, rOpt.get(), ProtectionLogAction.CONTAINER_PUT, containerLoc, type, added,
            "Items agregados a contenedor");
    }

    /**
     * Actions that remove items from a container slot map to take, and placements into a container
     * slot map to put. A shift-click is a take from the top and a put from the bottom. Any other
     * action, and any non-shift action in the player's own inventory, returns null, so nothing is
     * logged.
     */
    private ProtectionLogAction resolveAction(InventoryAction action, boolean clickedTop) {
        return switch (action) {
            case PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE,
                DROP_ALL_SLOT, DROP_ONE_SLOT, HOTBAR_SWAP, HOTBAR_MOVE_AND_READD,
                COLLECT_TO_CURSOR -> clickedTop ? ProtectionLogAction.CONTAINER_TAKE : null;
            case PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR -> clickedTop ? ProtectionLogAction.CONTAINER_PUT : null;
            case MOVE_TO_OTHER_INVENTORY -> clickedTop ? ProtectionLogAction.CONTAINER_TAKE : ProtectionLogAction.CONTAINER_PUT;
            default -> null;
        };
    }

    /**
     * For a put into the container, the moving stack is on the cursor; for takes and shift-clicks,
     * it is the clicked slot's stack.
     */
    private ItemStack itemFor(InventoryClickEvent event, ProtectionLogAction action, boolean clickedTop) {
        if (action == ProtectionLogAction.CONTAINER_PUT && clickedTop && !isEmpty(event.getCursor())) {
            return event.getCursor();
        }
        return event.getCurrentItem();
    }

    /**
     * PICKUP_HALF of 7 gives (7+1)/2 = 4, the larger half. PLACE_SOME counts up to the stack
     * limit: 40 on the cursor into a slot of 30 with limit 64 gives min(40, 34) = 34. Other
     * actions log the whole stack, at least 1.
     */
    private int amountFor(InventoryAction action, ItemStack item, ItemStack current) {
        return switch (action) {
            case PICKUP_ONE, PLACE_ONE, DROP_ONE_SLOT -> 1;
            case PICKUP_HALF -> Math.max(1, (item.getAmount() + 1) / 2);
            case PLACE_SOME -> isEmpty(current) ? item.getAmount()
                : Math.min(item.getAmount(), item.getType().getMaxStackSize() - current.getAmount());
            default -> Math.max(1, item.getAmount());
        };
    }

    private boolean isEmpty(ItemStack item) {
        return item == null || MaterialCompatibility.isAir(item.getType()) || item.getAmount() <= 0;
    }

    /**
     * Single-block holders report their block's location and double chests their own location. Any
     * other holder gives null, which stops both handlers.
     */
    private Location holderLocation(InventoryHolder holder) {
        if (holder instanceof BlockState blockState) {
            return blockState.getLocation();
        }
        if (holder instanceof DoubleChest chest) {
            return chest.getLocation();
        }
        return null;
    }
}
