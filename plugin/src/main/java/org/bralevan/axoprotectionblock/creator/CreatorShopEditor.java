/*
 * Builds the 54-slot shop settings menu for the player's current draft and binds slots to actions
 * that edit that draft. Each edit action ends by calling open again, either directly or as a
 * prompt's reopen callback, so the whole menu is rebuilt from the updated draft. The back button
 * returns to the main editor through the manager instead. If the player has no draft, a new one is
 * started.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

final class CreatorShopEditor {

	private final CreatorManager manager;

	CreatorShopEditor(CreatorManager manager) {
		this.manager = manager;
	}

	void open(Player player) {
		ProtectionDraft draft = manager.currentDraft(player);
		if (draft == null) {
			manager.openNew(player);
			return;
		}

		Inventory inventory = manager.createInventory(player, "creator-shop", "creator.menu.shop.title", Map.of("id", draft.displayId()), 54);
		MenuHolder holder = (MenuHolder) inventory.getHolder();

		// A null shopSlot is shown as auto in both labels; any number counts as manual.
		String slotMode = draft.shopSlot == null
				? manager.messages().plain(player, "common.auto")
				: manager.messages().plain(player, "common.manual");
		String slotValue = draft.shopSlot == null
				? manager.messages().plain(player, "common.auto")
				: Integer.toString(draft.shopSlot);

		toggle(player, inventory, holder, 10, "creator.menu.shop.enabled", draft.shopEnabled, value -> draft.shopEnabled = value);
		toggle(player, inventory, holder, 11, "creator.menu.shop.vip", draft.shopVipItem, value -> draft.shopVipItem = value);
		// Price is prompted as a double and clamped at zero, so -5 becomes 0.0.
		intButton(player, inventory, holder, 12, Material.SUNFLOWER, "creator.menu.shop.price", Double.toString(draft.shopPrice), value -> draft.shopPrice = Math.max(0.0D, value));
		inventory.setItem(13, manager.item(player, draft.shopSlot == null ? Material.CHEST : Material.HOPPER, "creator.menu.shop.slot-mode.name", List.of("creator.menu.shop.slot-mode.lore"), Map.of("value", slotMode)));
		holder.setAction(13, (clicker, event) -> {
			// Switches between auto (null) and manual starting at slot 0; switching back to auto
			// discards the chosen number.
			draft.shopSlot = draft.shopSlot == null ? 0 : null;
			open(clicker);
		});
		inventory.setItem(14, manager.item(player, Material.HOPPER, "creator.menu.shop.slot-number.name", List.of("creator.menu.shop.slot-number.lore"), Map.of("value", slotValue)));
		// Negative input is clamped to 0, and entering any number also switches the mode to manual
		// because shopSlot becomes non-null.
		holder.setAction(14, (clicker, event) -> manager.promptInteger(clicker, value -> draft.shopSlot = Math.max(0, value), () -> open(clicker)));
		inventory.setItem(15, manager.item(player, Material.COMPARATOR, "creator.menu.shop.priority.name", List.of("creator.menu.shop.priority.lore"), Map.of("value", Integer.toString(draft.shopPriority))));
		holder.setAction(15, (clicker, event) -> manager.promptInteger(clicker, value -> draft.shopPriority = Math.max(0, value), () -> open(clicker)));
		// shopMaterial is dereferenced for its name here, so it has to be non-null when the menu
		// is built.
		inventory.setItem(16, manager.item(player, draft.shopMaterial, "creator.menu.shop.material.name", List.of("creator.menu.shop.material.lore"), Map.of("value", draft.shopMaterial.name())));
		holder.setAction(16, (clicker, event) -> manager.promptText(clicker, value -> {
			Material parsed = Material.matchMaterial(value);
			// Unknown names and air types are ignored and the previous material is kept.
			if (parsed != null && !parsed.isAir()) {
				draft.shopMaterial = parsed;
			}
		}, () -> open(clicker)));

		toggle(player, inventory, holder, 19, "creator.menu.shop.glow", draft.shopGlow, value -> draft.shopGlow = value);
		inventory.setItem(20, manager.item(player, Material.REPEATER, "creator.menu.shop.model.name", List.of("creator.menu.shop.model.lore"), Map.of("value", Integer.toString(draft.shopCustomModelData))));
		// Custom model data accepts any integer, negatives included, unlike price, slot and
		// priority.
		holder.setAction(20, (clicker, event) -> manager.promptInteger(clicker, value -> draft.shopCustomModelData = value, () -> open(clicker)));
		inventory.setItem(21, manager.item(player, Material.NAME_TAG, "creator.menu.shop.name.name", List.of("creator.menu.shop.name.lore"), Map.of("value", blank(player, draft.shopName))));
		holder.setAction(21, (clicker, event) -> manager.promptText(clicker, value -> draft.shopName = value, () -> open(clicker)));
		inventory.setItem(22, manager.item(player, Material.BOOK, "creator.menu.shop.lore.name", List.of("creator.menu.shop.lore.lore"), Map.of("value", Integer.toString(draft.shopLore.size()))));
		// Lore is typed on one line with | between entries and replaces the whole list.
		holder.setAction(22, (clicker, event) -> manager.promptList(clicker, value -> draft.shopLore = value, () -> open(clicker)));

		inventory.setItem(49, manager.item(player, Material.BARRIER, "creator.menu.shop.back.name", List.of("creator.menu.shop.back.lore"), Map.of()));
		holder.setAction(49, (clicker, event) -> manager.openNewIfMissingOrEditor(clicker));
		player.openInventory(inventory);
	}

	/**
	 * The action captures the value shown when the menu was built and writes its negation, then
	 * rebuilds the menu so the next click sees the new value.
	 */
	private void toggle(Player player, Inventory inventory, MenuHolder holder, int slot, String keyBase, boolean value, java.util.function.Consumer<Boolean> consumer) {
		inventory.setItem(slot, manager.item(player, value ? Material.LIME_DYE : Material.GRAY_DYE, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", manager.booleanValue(player, value))));
		holder.setAction(slot, (clicker, event) -> {
			consumer.accept(!value);
			open(clicker);
		});
	}

	/**
	 * Prompts through promptDouble; value is only the label text, already formatted by the caller.
	 */
	private void intButton(Player player, Inventory inventory, MenuHolder holder, int slot, Material material, String keyBase, String value, java.util.function.Consumer<Double> consumer) {
		inventory.setItem(slot, manager.item(player, material, keyBase + ".name", List.of(keyBase + ".lore"), Map.of("value", value)));
		holder.setAction(slot, (clicker, event) -> manager.promptDouble(clicker, consumer, () -> open(clicker)));
	}

	/**
	 * Null or blank text is shown as the translated not-set label.
	 */
	private String blank(Player player, String value) {
		return value == null || value.isBlank() ? manager.messages().plain(player, "common.not-set") : value;
	}
}
