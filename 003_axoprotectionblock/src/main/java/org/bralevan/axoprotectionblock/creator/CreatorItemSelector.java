/*
 * Keeps, per player UUID, one pending callback that waits for the player to offer a block item.
 * begin registers the callback and closes the inventory. handleSelection checks the offered stack
 * and, on success, removes the entry before passing a clone to the callback. cancel drops the
 * entry without calling back.
 */
package org.bralevan.axoprotectionblock.creator;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CreatorItemSelector {

	private final MessagesManager messagesManager;
	private final Map<UUID, PendingSelection> pendingSelections = new ConcurrentHashMap<>();

	public CreatorItemSelector(MessagesManager messagesManager) {
		this.messagesManager = messagesManager;
	}

	public void begin(Player player, Consumer<ItemStack> onSelected) {
		// A second begin for the same player replaces the earlier callback, so only the latest
		// request is answered.
		pendingSelections.put(player.getUniqueId(), new PendingSelection(onSelected));
		player.closeInventory();
		messagesManager.send(player, "creator-select-item");
	}

	public boolean isWaiting(Player player) {
		return player != null && pendingSelections.containsKey(player.getUniqueId());
	}

	public boolean handleSelection(Player player, ItemStack itemStack) {
		PendingSelection selection = pendingSelections.get(player.getUniqueId());
		if (selection == null) {
			return false;
		}

		// An invalid item keeps the selection pending so the player can retry.
		if (itemStack == null || itemStack.getType().isAir() || !itemStack.getType().isBlock()) {
			messagesManager.send(player, "creator-invalid-item");
			return false;
		}

		// Removed before the callback runs, so a callback that starts a new selection for this
		// player is not wiped out afterward.
		pendingSelections.remove(player.getUniqueId());
		selection.onSelected().accept(itemStack.clone());
		messagesManager.send(player, "creator-item-selected");
		return true;
	}

	public void cancel(Player player) {
		if (player != null) {
			pendingSelections.remove(player.getUniqueId());
		}
	}

	private record PendingSelection(Consumer<ItemStack> onSelected) {
	}
}
