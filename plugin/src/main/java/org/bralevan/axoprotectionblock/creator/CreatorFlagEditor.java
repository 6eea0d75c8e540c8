/*
 * Builds the chest menu that toggles each protection flag on the player's current creator draft,
 * and reopens itself after every click so the menu always shows the draft's latest values. Each
 * flag's dye, name and lore come from the manager's item helper, and its click action is stored on
 * the menu holder. The back button returns to the main editor, or starts a new draft if none
 * exists.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.platform.InventoryCompatibility;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

final class CreatorFlagEditor {
    private final CreatorManager manager;

    CreatorFlagEditor(CreatorManager manager) { this.manager = manager; }

    void open(Player player) {
        ProtectionDraft draft = manager.currentDraft(player);
        if (draft == null) { manager.openNew(player); return; }
        Inventory inventory = manager.createInventory(player, "creator-flags", "creator.menu.flags.title", Map.of("id", draft.displayId()), 54);
        MenuHolder holder = (MenuHolder) inventory.getHolder();
        int slot = 10;
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            // A flag the draft has never set shows the flag's own default, and the first click
            // stores the opposite of that default.
            boolean current = draft.flags.getOrDefault(flag, flag.defaultAllowed());
            inventory.setItem(slot, manager.item(player, current ? Material.LIME_DYE : Material.GRAY_DYE, "creator.menu.flags.entry.name", List.of("creator.menu.flags.entry.lore"), Map.of("flag", manager.messages().plain(player, "flag-label." + flag.name()), "value", manager.booleanValue(player, current))));
            int currentSlot = slot;
            // The lambda captures the value shown when the menu was built, so a click stores its
            // inverse and then rebuilds the whole menu from the draft.
            holder.setAction(currentSlot, (clicker, event) -> { draft.flags.put(flag, !current); open(clicker); });
            // The slot skips the two border columns at each row end, so flags fill 10–16, 19–25,
            // 28–34 and then 37 onward; for example the eighth flag goes to slot 19.
            if (++slot == 17) slot = 19; else if (slot == 26) slot = 28; else if (slot == 35) slot = 37;
        }
        inventory.setItem(49, manager.item(player, Material.BARRIER, "creator.menu.flags.back.name", List.of("creator.menu.flags.back.lore"), Map.of()));
        holder.setAction(49, (clicker, event) -> manager.openNewIfMissingOrEditor(clicker));
        InventoryCompatibility.open(player, inventory);
    }
}
