/*
 * Records item movements into and out of containers that sit inside protection regions. Both
 * handlers run at MONITOR priority and skip cancelled events, so they only see moves that went
 * through. Each one finds the block location of the top inventory, looks up the region there and
 * passes the player, action, material and amount to the log manager. Clicks are sorted into take
 * or put by where the raw slot falls, while drags are summed over top-inventory slots into one put
 * entry. Inventories without a block holder, and locations outside every region, produce no log.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.Map;

import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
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

public final class ContainerLogListener implements Listener {

    private final RegionManager regionManager;
    private final ProtectionLogManager logManager;

    public ContainerLogListener(final RegionManager regionManager, final ProtectionLogManager logManager) {
        this.regionManager = regionManager;
        this.logManager = logManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(final InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof final Player player)) {
            return;
        }

        final Inventory top = event.getView().getTopInventory();
        final Location location = holderLocation(top.getHolder());
        if (location == null) {
            return;
        }

        final ProtectionRegion region = regionManager.getRegionAt(location).orElse(null);
        if (region == null) {
            return;
        }

        final int topSize = top.getSize();
        // Raw slots below the top inventory's size belong to the container and higher ones to the
        // player's own inventory. Negative raw slots, such as clicks outside the window, count as
        // not top.
        final boolean clickedTop = event.getRawSlot() >= 0 && event.getRawSlot() < topSize;
        final ProtectionLogAction logAction = resolveAction(event.getAction(), clickedTop);
        if (logAction == null) {
            return;
        }

        final ItemStack item = itemFor(event, logAction, clickedTop);
        if (isEmpty(item)) {
            return;
        }

        // PLACE_SOME fits only part of the cursor, so the logged amount is the room left in the
        // slot, capped by the cursor amount and never below 1. The room is the smaller of the item
        // and container stack limits, minus what the slot already holds. Example: cursor 40, slot
        // holding 50, both limits 64 gives min(40, 64 - 50) = 14.
        logManager.log(
                player,
                region,
                logAction,
                location,
                item.getType(),
                event.getAction() == InventoryAction.PLACE_SOME
                        ? Math.max(1, Math.min(item.getAmount(), Math.min(item.getMaxStackSize(), top.getMaxStackSize())
                                - (isEmpty(event.getCurrentItem()) ? 0 : event.getCurrentItem().getAmount())))
                        : amountFor(event.getAction(), item),
                logAction == ProtectionLogAction.CONTAINER_TAKE
                        ? "Item retirado de contenedor"
                        : "Item agregado a contenedor"
        );
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(final InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof final Player player)) {
            return;
        }

        final Inventory top = event.getView().getTopInventory();
        final Location location = holderLocation(top.getHolder());
        if (location == null) {
            return;
        }

        final int topSize = top.getSize();
        int amount = 0;
        Material material = null;
        // Only slots inside the top inventory count. The material of the last counted slot is
        // kept, and the amounts of the resulting stacks are added up.
        for (Map.Entry<Integer, ItemStack> entry : event.getNewItems().entrySet()) {
            if (entry.getKey() < 0 || entry.getKey() >= topSize || isEmpty(entry.getValue())) {
                continue;
            }

            material = entry.getValue().getType();
            amount += entry.getValue().getAmount();
        }

        if (material == null || amount <= 0) {
            return;
        }

        // The region lookup only happens once something actually landed in the container.
        final ProtectionRegion region = regionManager.getRegionAt(location).orElse(null);
        if (region == null) {
            return;
        }

        logManager.log(player, region, ProtectionLogAction.CONTAINER_PUT, location, material, amount, "Items agregados a contenedor");
    }

    /**
     * Pickups and slot drops in the top inventory are takes, and placements into it are puts. A
     * shift-click takes when made on the top side and puts otherwise. Any other action, or a
     * pickup or place on the player's side, yields null and is not logged.
     */
    private ProtectionLogAction resolveAction(final InventoryAction action, final boolean clickedTop) {
        return switch (action) {
            case PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE, DROP_ALL_SLOT, DROP_ONE_SLOT,
                    HOTBAR_SWAP, HOTBAR_MOVE_AND_READD, COLLECT_TO_CURSOR ->
                    clickedTop ? ProtectionLogAction.CONTAINER_TAKE : null;
            case PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR ->
                    clickedTop ? ProtectionLogAction.CONTAINER_PUT : null;
            case MOVE_TO_OTHER_INVENTORY ->
                    clickedTop ? ProtectionLogAction.CONTAINER_TAKE : ProtectionLogAction.CONTAINER_PUT;
            default -> null;
        };
    }

    /**
     * For a put into a top slot the moved stack is on the cursor. A shift-click put uses the
     * clicked stack in the player inventory instead.
     */
    private ItemStack itemFor(final InventoryClickEvent event, final ProtectionLogAction action, final boolean clickedTop) {
        if (action == ProtectionLogAction.CONTAINER_PUT && clickedTop && !isEmpty(event.getCursor())) {
            return event.getCursor();
        }

        return event.getCurrentItem();
    }

    /**
     * PICKUP_HALF rounds up, so 5 gives 3. Other actions log the whole stack, with a minimum of 1.
     */
    private int amountFor(final InventoryAction action, final ItemStack item) {
        if (action == InventoryAction.PICKUP_ONE || action == InventoryAction.PLACE_ONE
                || action == InventoryAction.DROP_ONE_SLOT) {
            return 1;
        }

        if (action == InventoryAction.PICKUP_HALF) {
            return Math.max(1, (item.getAmount() + 1) / 2);
        }

        return Math.max(1, item.getAmount());
    }

    private boolean isEmpty(final ItemStack item) {
        // A null stack, air, or a non-positive amount all count as empty, and callers stop without
        // logging.
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /**
     * Single-block containers are held by their BlockState, and double chests report their own
     * location. Any other holder returns null, so it is ignored.
     */
    private Location holderLocation(final InventoryHolder holder) {
        if (holder instanceof final BlockState state) {
            return state.getLocation();
        }

        if (holder instanceof final DoubleChest chest) {
            return chest.getLocation();
        }

        return null;
    }
}
