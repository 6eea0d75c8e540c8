// Stand-in for the CraftEngine event net.momirealms.craftengine.bukkit.api.event.CustomBlockPlaceEvent: a player places a custom block.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.entity.player.InteractionHand;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CustomBlockPlaceEvent extends Event implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final Block block;
	private final BlockDefinition customBlock;
	private final InteractionHand hand;
	private boolean cancelled;

	public CustomBlockPlaceEvent(Player player, Block block, BlockDefinition customBlock, InteractionHand hand) {
		this.player = player;
		this.block = block;
		this.customBlock = customBlock;
		this.hand = hand;
	}

	public Player player() {
		return player;
	}

	public Block bukkitBlock() {
		return block;
	}

	public BlockDefinition customBlock() {
		return customBlock;
	}

	public InteractionHand hand() {
		return hand;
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
