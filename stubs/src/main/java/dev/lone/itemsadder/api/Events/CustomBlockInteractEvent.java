// Stand-in for the ItemsAdder event dev.lone.itemsadder.api.Events.CustomBlockInteractEvent: a player clicks a custom block.
package dev.lone.itemsadder.api.Events;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class CustomBlockInteractEvent extends Event implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	private final String namespacedId;
	private final Block blockClicked;
	private final Player player;
	private final EquipmentSlot hand;
	private final Action action;
	private boolean cancelled;

	public CustomBlockInteractEvent(String namespacedId, Block blockClicked, Player player, EquipmentSlot hand,
			Action action) {
		this.namespacedId = namespacedId;
		this.blockClicked = blockClicked;
		this.player = player;
		this.hand = hand;
		this.action = action;
	}

	public String getNamespacedID() {
		return namespacedId;
	}

	public Block getBlockClicked() {
		return blockClicked;
	}

	public Player getPlayer() {
		return player;
	}

	public EquipmentSlot getHand() {
		return hand;
	}

	public Action getAction() {
		return action;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
