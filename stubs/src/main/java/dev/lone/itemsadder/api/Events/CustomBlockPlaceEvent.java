// Stand-in for the ItemsAdder event dev.lone.itemsadder.api.Events.CustomBlockPlaceEvent: a player places a custom block.
package dev.lone.itemsadder.api.Events;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class CustomBlockPlaceEvent extends Event implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	private final String namespacedId;
	private final Block block;
	private final Player player;
	private final ItemStack itemInHand;
	private boolean cancelled;

	public CustomBlockPlaceEvent(String namespacedId, Block block, Player player, ItemStack itemInHand) {
		this.namespacedId = namespacedId;
		this.block = block;
		this.player = player;
		this.itemInHand = itemInHand;
	}

	public String getNamespacedID() {
		return namespacedId;
	}

	public Block getBlock() {
		return block;
	}

	public Player getPlayer() {
		return player;
	}

	public ItemStack getItemInHand() {
		return itemInHand;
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
