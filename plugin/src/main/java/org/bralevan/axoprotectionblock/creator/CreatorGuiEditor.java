/*
 * Builds the creator's chest menus: a paged browser of loaded protection types, a main editor for
 * the player's current draft, and an advanced editor for the draft's remaining settings. Each menu
 * is rebuilt from scratch on every open. Items come from the manager's localized item builder, and
 * click handlers are registered per slot on the inventory's MenuHolder. Edit buttons hand the
 * manager a setter that writes into the shared ProtectionDraft and a callback that reopens the
 * same menu, so the redrawn icons show the new value. Both editors fall back to manager.openNew
 * when the player has no current draft.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

final class CreatorGuiEditor {
    /**
     * Page layout of the browser: three rows of seven inner slots of a 54-slot chest, 21 entries
     * per page. The size of this list is the page size in every paging calculation below.
     */
    private static final List<Integer> BROWSER_SLOTS = List.of(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    );

    /**
     * Supplies everything the menus need: the loaded types, inventory creation, item building,
     * text/number/list prompts, the per-player draft and the save/delete/duplicate actions.
     */
    private final CreatorManager manager;

    CreatorGuiEditor(CreatorManager manager) {
        this.manager = manager;
    }

    /**
     * Page numbers are zero-based here and clamped, so callers may pass any int, including one
     * past the last page after a deletion.
     */
    void openBrowser(Player player, int page) {
        List<ProtectionBlockType> types = manager.loadedTypes();
        // Last valid page index. Math.max(1, size) keeps an empty list at page 0 instead of -1.
        // For example, 0 types gives ceil(1/21)-1 = 0, 21 types gives 0, and 22 types gives
        // ceil(22/21)-1 = 1.
        int maxPage = Math.max(0, (int) Math.ceil(Math.max(1, types.size()) / (double) BROWSER_SLOTS.size()) - 1);
        // Clamps the request into [0, maxPage]. With maxPage 1, a request for page 5 shows page 1
        // and a request for -2 shows page 0.
        int safePage = Math.max(0, Math.min(page, maxPage));
        // Half-open index range [start, end) into the type list. With 30 types on page 1, start is
        // 21 and end is min(42, 30) = 30, so 9 entries are drawn.
        int start = safePage * BROWSER_SLOTS.size();
        int end = Math.min(start + BROWSER_SLOTS.size(), types.size());

        // The title placeholder is one-based, so page index 0 is shown as "1".
        Inventory inventory = manager.createInventory(player, "creator-browser", "creator.menu.browser.title", Map.of("page", Integer.toString(safePage + 1)), 54);
        // Click actions are attached to this holder by slot number, so each setItem below is
        // paired with a setAction on the same slot.
        MenuHolder holder = (MenuHolder) inventory.getHolder();

        for (int index = start; index < end; index++) {
            ProtectionBlockType type = types.get(index);
            // index - start runs from 0 to at most 20, selecting the matching inner slot for this
            // entry.
            int slot = BROWSER_SLOTS.get(index - start);
            inventory.setItem(slot, manager.item(player, type.type(), "creator.menu.browser.entry.name", List.of("creator.menu.browser.entry.lore"), Map.of(
                    "id", type.id(),
                    "alias", type.alias(),
                    "radius", Integer.toString(type.radius()),
                    "material", type.type().name(),
                    "price", Double.toString(type.shop().price())
            )));
            // The lambda captures the type's id and the page being shown. The click type then
            // decides between delete, duplicate and open, and delete receives this page.
            holder.setAction(slot, (clicker, event) -> handleBrowserClick(clicker, type.id(), safePage, event.getClick()));
        }

        // The previous arrow is drawn only past the first page. Its handler goes through
        // openBrowser again, which re-clamps the page.
        if (safePage > 0) {
            inventory.setItem(45, manager.item(player, Material.ARROW, "creator.menu.browser.previous.name", List.of("creator.menu.browser.previous.lore"), Map.of()));
            holder.setAction(45, (clicker, event) -> openBrowser(clicker, Math.max(0, safePage - 1)));
        }
        inventory.setItem(47, manager.item(player, Material.ANVIL, "creator.menu.browser.new.name", List.of("creator.menu.browser.new.lore"), Map.of()));
        holder.setAction(47, (clicker, event) -> manager.openNew(clicker));
        inventory.setItem(49, manager.item(player, Material.BARRIER, "creator.menu.browser.close.name", List.of("creator.menu.browser.close.lore"), Map.of()));
        holder.setAction(49, (clicker, event) -> clicker.closeInventory());
        inventory.setItem(51, manager.item(player, Material.REDSTONE_TORCH, "creator.menu.browser.reload.name", List.of("creator.menu.browser.reload.lore"), Map.of()));
        holder.setAction(51, (clicker, event) -> manager.reloadProtections(clicker));
        // The next arrow appears only when entries remain after this page's range. With exactly 21
        // types, end equals size and no arrow is drawn.
        if (end < types.size()) {
            inventory.setItem(53, manager.item(player, Material.ARROW, "creator.menu.browser.next.name", List.of("creator.menu.browser.next.lore"), Map.of()));
            holder.setAction(53, (clicker, event) -> openBrowser(clicker, safePage + 1));
        }

        player.openInventory(inventory);
    }

    /**
     * Requires a current draft for the player. Without one, the player is sent to the
     * new-protection flow and no editor is drawn.
     */
    void openEditor(Player player) {
        ProtectionDraft draft = manager.currentDraft(player);
        if (draft == null) {
            manager.openNew(player);
            return;
        }

        Inventory inventory = manager.createInventory(player, "creator-editor", "creator.menu.editor.title", Map.of("id", draft.displayId()), 54);
        MenuHolder holder = (MenuHolder) inventory.getHolder();

        // Slot 4 shows the preview of the draft and has no click action.
        inventory.setItem(4, manager.previewItem(player, draft));

        inventory.setItem(10, manager.item(player, Material.PAPER, "creator.menu.editor.id.name", List.of("creator.menu.editor.id.lore"), Map.of("value", draft.displayId())));
        // The setter lambdas write straight into the draft object fetched above. The second
        // callback reopens this editor after the prompt, which redraws every value from the draft.
        holder.setAction(10, (clicker, event) -> manager.promptText(clicker, value -> draft.id = value, () -> openEditor(clicker)));

        inventory.setItem(11, manager.item(player, Material.NAME_TAG, "creator.menu.editor.alias.name", List.of("creator.menu.editor.alias.lore"), Map.of("value", draft.displayAlias())));
        holder.setAction(11, (clicker, event) -> manager.promptText(clicker, value -> draft.alias = value, () -> openEditor(clicker)));

        inventory.setItem(12, manager.item(player, Material.WRITABLE_BOOK, "creator.menu.editor.description.name", List.of("creator.menu.editor.description.lore"), Map.of("value", blank(player, draft.description))));
        holder.setAction(12, (clicker, event) -> manager.promptText(clicker, value -> draft.description = value, () -> openEditor(clicker)));

        inventory.setItem(13, manager.item(player, Material.COMPASS, "creator.menu.editor.radius.name", List.of("creator.menu.editor.radius.lore"), Map.of("value", Integer.toString(draft.radius))));
        // The radius is clamped to zero or more and copied into both xRadius and zRadius. Setting
        // it here resets both axes to one value, so an input of -3 stores 0 in all three fields.
        holder.setAction(13, (clicker, event) -> manager.promptInteger(clicker, value -> {
            draft.radius = Math.max(0, value);
            draft.xRadius = draft.radius;
            draft.zRadius = draft.radius;
        }, () -> openEditor(clicker)));

        // The icon uses the draft's current block material, so draft.type must be set before this
        // menu opens.
        inventory.setItem(14, manager.item(player, draft.type, "creator.menu.editor.select-block.name", List.of("creator.menu.editor.select-block.lore"), Map.of("value", draft.type.name())));
        // Unlike the text prompts, no reopen callback is passed here; what happens after selection
        // is up to the item selector. The chosen item becomes the template and the block type.
        holder.setAction(14, (clicker, event) -> manager.itemSelector().begin(clicker, item -> {
            draft.itemTemplate = item;
            draft.type = item.getType();
            // The shop material is filled from the selected block only while it is unset or air,
            // so an explicitly chosen shop material survives a block change.
            if (draft.shopMaterial == null || draft.shopMaterial.isAir()) {
                draft.shopMaterial = item.getType();
            }
        }));

        inventory.setItem(15, manager.item(player, Material.ITEM_FRAME, "creator.menu.editor.display-name.name", List.of("creator.menu.editor.display-name.lore"), Map.of("value", blank(player, draft.blockDisplayName))));
        holder.setAction(15, (clicker, event) -> manager.promptText(clicker, value -> draft.blockDisplayName = value, () -> openEditor(clicker)));

        // The icon shows how many lore lines the draft has, not their text. The list prompt
        // replaces the whole list at once.
        inventory.setItem(16, manager.item(player, Material.BOOK, "creator.menu.editor.display-lore.name", List.of("creator.menu.editor.display-lore.lore"), Map.of("value", Integer.toString(draft.blockLore.size()))));
        holder.setAction(16, (clicker, event) -> manager.promptList(clicker, value -> draft.blockLore = value, () -> openEditor(clicker)));

        inventory.setItem(19, manager.item(player, Material.TRIPWIRE_HOOK, "creator.menu.editor.permission.name", List.of("creator.menu.editor.permission.lore"), Map.of("value", blank(player, draft.permission))));
        // Typing "none" in any letter case clears the permission to an empty string, and blank()
        // then renders it as the localized not-set text.
        holder.setAction(19, (clicker, event) -> manager.promptText(clicker, value -> draft.permission = "none".equalsIgnoreCase(value) ? "" : value, () -> openEditor(clicker)));

        // Boolean options use a lime dye when on and a gray dye when off. A click flips the field
        // and immediately reopens the editor to redraw it.
        inventory.setItem(20, manager.item(player, draft.restrictObtaining ? Material.LIME_DYE : Material.GRAY_DYE, "creator.menu.editor.restrict-obtaining.name", List.of("creator.menu.editor.restrict-obtaining.lore"), Map.of("value", manager.booleanValue(player, draft.restrictObtaining))));
        holder.setAction(20, (clicker, event) -> {
            draft.restrictObtaining = !draft.restrictObtaining;
            openEditor(clicker);
        });

        inventory.setItem(21, manager.item(player, draft.allowPlacingInWild ? Material.LIME_DYE : Material.GRAY_DYE, "creator.menu.editor.allow-wild.name", List.of("creator.menu.editor.allow-wild.lore"), Map.of("value", manager.booleanValue(player, draft.allowPlacingInWild))));
        holder.setAction(21, (clicker, event) -> {
            draft.allowPlacingInWild = !draft.allowPlacingInWild;
            openEditor(clicker);
        });

        inventory.setItem(22, manager.item(player, draft.preventBlockPlaceInRestrictedWorld ? Material.LIME_DYE : Material.GRAY_DYE, "creator.menu.editor.restricted-world.name", List.of("creator.menu.editor.restricted-world.lore"), Map.of("value", manager.booleanValue(player, draft.preventBlockPlaceInRestrictedWorld))));
        holder.setAction(22, (clicker, event) -> {
            draft.preventBlockPlaceInRestrictedWorld = !draft.preventBlockPlaceInRestrictedWorld;
            openEditor(clicker);
        });

        // For block glow, the icon switches between an enchanted book and a book, and the flag is
        // also passed to manager.item as its extra final argument.
        inventory.setItem(23, manager.item(player, draft.blockGlow ? Material.ENCHANTED_BOOK : Material.BOOK, "creator.menu.editor.block-glow.name", List.of("creator.menu.editor.block-glow.lore"), Map.of("value", manager.booleanValue(player, draft.blockGlow)), draft.blockGlow));
        holder.setAction(23, (clicker, event) -> {
            draft.blockGlow = !draft.blockGlow;
            openEditor(clicker);
        });

        inventory.setItem(24, manager.item(player, Material.REPEATER, "creator.menu.editor.block-model.name", List.of("creator.menu.editor.block-model.lore"), Map.of("value", Integer.toString(draft.blockCustomModelData))));
        holder.setAction(24, (clicker, event) -> manager.promptInteger(clicker, value -> draft.blockCustomModelData = value, () -> openEditor(clicker)));

        inventory.setItem(25, manager.item(player, Material.SUNFLOWER, "creator.menu.editor.block-price.name", List.of("creator.menu.editor.block-price.lore"), Map.of("value", Double.toString(draft.shopPrice))));
        // Negative prices are clamped to 0.0, so an input of -5 stores 0.0.
        holder.setAction(25, (clicker, event) -> manager.promptDouble(clicker, value -> draft.shopPrice = Math.max(0.0D, value), () -> openEditor(clicker)));

        // Flags, shop and advanced settings each open their own menu through the manager, which
        // works on the same current draft.
        inventory.setItem(28, manager.item(player, Material.LEVER, "creator.menu.editor.flags.name", List.of("creator.menu.editor.flags.lore"), Map.of()));
        holder.setAction(28, (clicker, event) -> manager.openFlagsEditor(clicker));

        inventory.setItem(29, manager.item(player, Material.CHEST, "creator.menu.editor.shop.name", List.of("creator.menu.editor.shop.lore"), Map.of()));
        holder.setAction(29, (clicker, event) -> manager.openShopEditor(clicker));

        inventory.setItem(30, manager.item(player, Material.COMPARATOR, "creator.menu.editor.advanced.name", List.of("creator.menu.editor.advanced.lore"), Map.of()));
        holder.setAction(30, (clicker, event) -> manager.openAdvancedEditor(clicker));

        // Save, duplicate and delete operate on the player's current draft through the manager,
        // not on the draft object captured here.
        inventory.setItem(32, manager.item(player, Material.EMERALD_BLOCK, "creator.menu.editor.save.name", List.of("creator.menu.editor.save.lore"), Map.of()));
        holder.setAction(32, (clicker, event) -> manager.saveCurrent(clicker));

        inventory.setItem(33, manager.item(player, Material.CARTOGRAPHY_TABLE, "creator.menu.editor.duplicate.name", List.of("creator.menu.editor.duplicate.lore"), Map.of()));
        holder.setAction(33, (clicker, event) -> manager.duplicateCurrent(clicker));

        inventory.setItem(34, manager.item(player, Material.TNT, "creator.menu.editor.delete.name", List.of("creator.menu.editor.delete.lore"), Map.of("value", draft.displayId())));
        holder.setAction(34, (clicker, event) -> manager.deleteCurrent(clicker, 0));

        inventory.setItem(40, manager.item(player, Material.REDSTONE_TORCH, "creator.menu.editor.reload.name", List.of("creator.menu.editor.reload.lore"), Map.of()));
        holder.setAction(40, (clicker, event) -> manager.reloadProtections(clicker));

        inventory.setItem(49, manager.item(player, Material.BARRIER, "creator.menu.editor.back.name", List.of("creator.menu.editor.back.lore"), Map.of()));
        // Back always returns to the first page of the browser, whichever page the player came
        // from.
        holder.setAction(49, (clicker, event) -> manager.openBrowser(clicker, 0));

        player.openInventory(inventory);
    }

    /**
     * Follows the same draft lookup and fallback as the main editor. Every helper button below
     * reopens this advanced menu after its edit, not the main editor.
     */
    void openAdvancedEditor(Player player) {
        ProtectionDraft draft = manager.currentDraft(player);
        if (draft == null) {
            manager.openNew(player);
            return;
        }

        Inventory inventory = manager.createInventory(player, "creator-advanced", "creator.menu.advanced.title", Map.of("id", draft.displayId()), 54);
        MenuHolder holder = (MenuHolder) inventory.getHolder();

        inventory.setItem(10, manager.item(player, Material.OAK_SIGN, "creator.menu.advanced.enter-message.name", List.of("creator.menu.advanced.enter-message.lore"), Map.of("value", blank(player, draft.enterMessage))));
        holder.setAction(10, (clicker, event) -> manager.promptText(clicker, value -> draft.enterMessage = value, () -> openAdvancedEditor(clicker)));

        inventory.setItem(11, manager.item(player, Material.SPRUCE_SIGN, "creator.menu.advanced.leave-message.name", List.of("creator.menu.advanced.leave-message.lore"), Map.of("value", blank(player, draft.leaveMessage))));
        holder.setAction(11, (clicker, event) -> manager.promptText(clicker, value -> draft.leaveMessage = value, () -> openAdvancedEditor(clicker)));

        // Home coordinates are prompted as doubles and shown with Double.toString, so a value of
        // 64 is displayed as "64.0".
        numberButton(player, inventory, holder, 12, Material.MAP, "creator.menu.advanced.home-x", Double.toString(draft.homeX), value -> draft.homeX = value);
        numberButton(player, inventory, holder, 13, Material.MAP, "creator.menu.advanced.home-y", Double.toString(draft.homeY), value -> draft.homeY = value);
        numberButton(player, inventory, holder, 14, Material.MAP, "creator.menu.advanced.home-z", Double.toString(draft.homeZ), value -> draft.homeZ = value);
        // Yaw and pitch are prompted as doubles and narrowed to float on store.
        numberButton(player, inventory, holder, 15, Material.CLOCK, "creator.menu.advanced.home-yaw", Float.toString(draft.homeYaw), value -> draft.homeYaw = value.floatValue());
        numberButton(player, inventory, holder, 16, Material.CLOCK, "creator.menu.advanced.home-pitch", Float.toString(draft.homePitch), value -> draft.homePitch = value.floatValue());

        toggleButton(player, inventory, holder, 19, "creator.menu.advanced.no-drop", draft.noDrop, value -> draft.noDrop = value);
        toggleButton(player, inventory, holder, 20, "creator.menu.advanced.prevent-piston", draft.preventPistonPush, value -> draft.preventPistonPush = value);
        toggleButton(player, inventory, holder, 21, "creator.menu.advanced.prevent-explode", draft.preventExplode, value -> draft.preventExplode = value);
        toggleButton(player, inventory, holder, 22, "creator.menu.advanced.destroy-on-explode", draft.destroyRegionWhenExplode, value -> draft.destroyRegionWhenExplode = value);
        toggleButton(player, inventory, holder, 23, "creator.menu.advanced.silk-touch", draft.preventSilkTouch, value -> draft.preventSilkTouch = value);
        numberButton(player, inventory, holder, 24, Material.GOLD_NUGGET, "creator.menu.advanced.cost-to-place", Double.toString(draft.costToPlace), value -> draft.costToPlace = value);
        toggleButton(player, inventory, holder, 25, "creator.menu.advanced.smelt", draft.allowSmeltItem, value -> draft.allowSmeltItem = value);

        toggleButton(player, inventory, holder, 28, "creator.menu.advanced.craft", draft.allowUseInCrafting, value -> draft.allowUseInCrafting = value);
        toggleButton(player, inventory, holder, 29, "creator.menu.advanced.shift-break", draft.allowShiftRightBreak, value -> draft.allowShiftRightBreak = value);
        toggleButton(player, inventory, holder, 30, "creator.menu.advanced.prevent-teleport-in", draft.preventTeleportIn, value -> draft.preventTeleportIn = value);
        toggleButton(player, inventory, holder, 31, "creator.menu.advanced.no-moving", draft.noMovingWhenTpWaiting, value -> draft.noMovingWhenTpWaiting = value);
        // The teleport wait, like the member and home limits further down, is clamped to zero or
        // more, so a negative input stores 0.
        intButton(player, inventory, holder, 32, Material.CLOCK, "creator.menu.advanced.tp-seconds", Integer.toString(draft.tpWaitingSeconds), value -> draft.tpWaitingSeconds = Math.max(0, value));
        toggleButton(player, inventory, holder, 33, "creator.menu.advanced.prevent-get", draft.preventProtectionGet, value -> draft.preventProtectionGet = value);
        toggleButton(player, inventory, holder, 34, "creator.menu.advanced.prevent-home", draft.preventProtectionHome, value -> draft.preventProtectionHome = value);

        toggleButton(player, inventory, holder, 37, "creator.menu.advanced.event-enabled", draft.eventEnabled, value -> draft.eventEnabled = value);
        listButton(player, inventory, holder, 38, Material.COMMAND_BLOCK, "creator.menu.advanced.event-create", draft.onRegionCreate, value -> draft.onRegionCreate = value);
        listButton(player, inventory, holder, 39, Material.CHAIN_COMMAND_BLOCK, "creator.menu.advanced.event-destroy", draft.onRegionDestroy, value -> draft.onRegionDestroy = value);

        toggleButton(player, inventory, holder, 40, "creator.menu.advanced.hologram-enabled", draft.hologramEnabled, value -> draft.hologramEnabled = value);
        listButton(player, inventory, holder, 41, Material.ARMOR_STAND, "creator.menu.advanced.hologram-lines", draft.hologramLines, value -> draft.hologramLines = value);

        toggleButton(player, inventory, holder, 42, "creator.menu.advanced.particles-enabled", draft.particlesEnabled, value -> draft.particlesEnabled = value);
        textButton(player, inventory, holder, 43, Material.BLAZE_POWDER, "creator.menu.advanced.particle-type", draft.particleType, value -> draft.particleType = value);
        toggleButton(player, inventory, holder, 44, "creator.menu.advanced.effects-enabled", draft.effectsEnabled, value -> draft.effectsEnabled = value);
        listButton(player, inventory, holder, 45, Material.POTION, "creator.menu.advanced.effects-enter", draft.enterEffects, value -> draft.enterEffects = value);
        listButton(player, inventory, holder, 46, Material.SPLASH_POTION, "creator.menu.advanced.effects-leave", draft.leaveEffects, value -> draft.leaveEffects = value);
        intButton(player, inventory, holder, 47, Material.PLAYER_HEAD, "creator.menu.advanced.max-members", Integer.toString(draft.maxMembers), value -> draft.maxMembers = Math.max(0, value));
        intButton(player, inventory, holder, 48, Material.ENDER_PEARL, "creator.menu.advanced.max-homes", Integer.toString(draft.maxHomes), value -> draft.maxHomes = Math.max(0, value));

        // Back leads to the main editor rather than the browser.
        inventory.setItem(49, manager.item(player, Material.BARRIER, "creator.menu.advanced.back.name", List.of("creator.menu.advanced.back.lore"), Map.of()));
        holder.setAction(49, (clicker, event) -> openEditor(clicker));

        player.openInventory(inventory);
    }

    /**
     * Chooses the action from the click type in a fixed order: delete first, then duplicate,
     * otherwise open for editing. A click type accepted by both checks therefore deletes. Delete
     * is given the browser page, while duplicate and open are not.
     */
    private void handleBrowserClick(Player player, String id, int page, ClickType clickType) {
        if (manager.isDeleteClick(clickType)) {
            manager.delete(id, player, page);
            return;
        }
        if (manager.isDuplicateClick(clickType)) {
            manager.duplicate(player, id);
            return;
        }
        manager.openExisting(player, id);
    }

    /**
     * The handler captures the value shown at render time and stores its negation. This stays
     * correct because every click reopens the menu, so the next click sees the stored value.
     */
    private void toggleButton(Player player, Inventory inventory, MenuHolder holder, int slot, String keyBase, boolean value, java.util.function.Consumer<Boolean> setter) {
        inventory.setItem(slot, manager.item(player, value ? Material.LIME_DYE : Material.GRAY_DYE, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", manager.booleanValue(player, value))));
        holder.setAction(slot, (clicker, event) -> {
            setter.accept(!value);
            openAdvancedEditor(clicker);
        });
    }

    /**
     * Blank or null text shows the localized not-set label. A prompt replaces the value and then
     * reopens the advanced menu.
     */
    private void textButton(Player player, Inventory inventory, MenuHolder holder, int slot, Material material, String keyBase, String value, java.util.function.Consumer<String> setter) {
        inventory.setItem(slot, manager.item(player, material, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", blank(player, value))));
        holder.setAction(slot, (clicker, event) -> manager.promptText(clicker, setter, () -> openAdvancedEditor(clicker)));
    }

    /**
     * A null list is displayed as a count of 0. Only the entry count is shown, and the prompt
     * replaces the whole list.
     */
    private void listButton(Player player, Inventory inventory, MenuHolder holder, int slot, Material material, String keyBase, List<String> values, java.util.function.Consumer<List<String>> setter) {
        inventory.setItem(slot, manager.item(player, material, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", Integer.toString(values == null ? 0 : values.size()))));
        holder.setAction(slot, (clicker, event) -> manager.promptList(clicker, setter, () -> openAdvancedEditor(clicker)));
    }

    /**
     * The value arrives already formatted as text for display. Any clamping happens inside the
     * setter passed by the caller.
     */
    private void intButton(Player player, Inventory inventory, MenuHolder holder, int slot, Material material, String keyBase, String value, java.util.function.Consumer<Integer> setter) {
        inventory.setItem(slot, manager.item(player, material, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", value)));
        holder.setAction(slot, (clicker, event) -> manager.promptInteger(clicker, setter, () -> openAdvancedEditor(clicker)));
    }

    /**
     * Displays a preformatted value and prompts for a double. Callers that store floats narrow the
     * result inside their setter.
     */
    private void numberButton(Player player, Inventory inventory, MenuHolder holder, int slot, Material material, String keyBase, String value, java.util.function.Consumer<Double> setter) {
        inventory.setItem(slot, manager.item(player, material, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", value)));
        holder.setAction(slot, (clicker, event) -> manager.promptDouble(clicker, setter, () -> openAdvancedEditor(clicker)));
    }

    /**
     * Returns the value unchanged unless it is null, empty or whitespace only, in which case the
     * player's localized "common.not-set" text is shown instead.
     */
    private String blank(Player player, String value) {
        return value == null || value.isBlank() ? manager.messages().plain(player, "common.not-set") : value;
    }
}
