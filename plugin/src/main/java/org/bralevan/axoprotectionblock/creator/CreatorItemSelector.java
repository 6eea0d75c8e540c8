/*
 * Keeps one pending item choice per player, keyed by UUID. begin closes the player's inventory and
 * asks them to pick an item, and the caller then feeds candidate items to handleSelection.
 * handleSelection accepts an item if it is a vanilla block or is recognised as a custom block by
 * the ItemsAdder or CraftEngine hook. cancel and a successful pick both clear the entry, and an
 * invalid pick leaves it waiting.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.hook.craftengine.CraftEngineHook;
import org.bralevan.axoprotectionblock.hook.itemsadder.ItemsAdderHook;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Waits for a player to pick a block item and passes a copy of it to a callback.
 */
public final class CreatorItemSelector {

    private final MessagesManager messagesManager;
    private final ItemsAdderHook itemsAdderHook;
    private final CraftEngineHook craftEngineHook;
    /**
     * A concurrent map, so lookups and removals by UUID can come from different threads; begin
     * overwrites any earlier callback for the same player.
     */
    private final Map<UUID, PendingSelection> pendingSelections = new ConcurrentHashMap<>();

    public CreatorItemSelector(MessagesManager messagesManager, ItemsAdderHook itemsAdderHook) {
        this(messagesManager, itemsAdderHook, CraftEngineHook.disabled());
    }

    public CreatorItemSelector(MessagesManager messagesManager, ItemsAdderHook itemsAdderHook,
                               CraftEngineHook craftEngineHook) {
        this.messagesManager = messagesManager;
        // Null hooks are swapped for disabled ones, so handleSelection can call customBlockId
        // without null checks.
        this.itemsAdderHook = itemsAdderHook == null ? ItemsAdderHook.disabled() : itemsAdderHook;
        this.craftEngineHook = craftEngineHook == null ? CraftEngineHook.disabled() : craftEngineHook;
    }

    public void begin(Player player, Consumer<ItemStack> onSelected) {
        pendingSelections.put(player.getUniqueId(), new PendingSelection(onSelected));
        player.closeInventory();
        messagesManager.send(player, "creator-select-item");
    }

    public boolean isWaiting(Player player) {
        return player != null && pendingSelections.containsKey(player.getUniqueId());
    }

    public boolean handleSelection(Player player, ItemStack itemStack) {
        PendingSelection selection = pendingSelections.get(player.getUniqueId());
        if (selection == null) return false;
        // Custom detection only needs a non-blank id from a hook, so a CraftEngine item id alone
        // is enough even without a block id.
        boolean itemsAdderBlock = itemStack != null && !itemsAdderHook.customBlockId(itemStack).isBlank();
        boolean craftEngineBlock = itemStack != null
                && (!craftEngineHook.customBlockId(itemStack).isBlank()
                || !craftEngineHook.customItemId(itemStack).isBlank());
        if (itemStack == null || !isSelectableType(MaterialCompatibility.isAir(itemStack.getType()),
                itemStack.getType().isBlock(), itemsAdderBlock || craftEngineBlock)) {
            // The entry is not removed here, so the player stays in selection mode and can try
            // another item.
            messagesManager.send(player, "creator-invalid-item");
            return false;
        }
        // The entry is removed before the callback runs, so a callback that calls begin again
        // registers a fresh selection that is not then wiped.
        pendingSelections.remove(player.getUniqueId());
        selection.onSelected().accept(itemStack.clone());
        messagesManager.send(player, "creator-item-selected");
        return true;
    }

    public void cancel(Player player) {
        if (player != null) pendingSelections.remove(player.getUniqueId());
    }

    /**
     * Air is always rejected; otherwise either kind of block is enough, e.g. (false, false, true)
     * for a custom block on a non-block item returns true.
     */
    static boolean isSelectableType(boolean air, boolean vanillaBlock, boolean customBlock) {
        return !air && (vanillaBlock || customBlock);
    }

    private record PendingSelection(Consumer<ItemStack> onSelected) {}
}
