// Stand-in for the CraftEngine event net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent: a player clicks a custom block.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.entity.player.InteractionHand;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CustomBlockInteractEvent extends Event implements Cancellable {
	public enum Action {
		LEFT_CLICK,
		RIGHT_CLICK
	}

	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final Block block;
	private final BlockDefinition customBlock;
	private final InteractionHand hand;
	private final Action action;
	private boolean cancelled;

	public CustomBlockInteractEvent(Player player, Block block, BlockDefinition customBlock, InteractionHand hand,
			Action action) {
		this.player = player;
		this.block = block;
		this.customBlock = customBlock;
		this.hand = hand;
		this.action = action;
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

	public Action action() {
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
