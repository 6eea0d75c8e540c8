// Stand-in for the CraftEngine event net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent: a player breaks a custom block.
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.bukkit.plugin.user.BukkitServerPlayer;
import net.momirealms.craftengine.core.block.BlockDefinition;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CustomBlockBreakEvent extends Event implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	private final BukkitServerPlayer player;
	private final Block block;
	private final BlockDefinition customBlock;
	private boolean dropItems = true;
	private boolean cancelled;

	public CustomBlockBreakEvent(BukkitServerPlayer player, Block block, BlockDefinition customBlock) {
		this.player = player;
		this.block = block;
		this.customBlock = customBlock;
	}

	public BukkitServerPlayer player() {
		return player;
	}

	public Block bukkitBlock() {
		return block;
	}

	public BlockDefinition customBlock() {
		return customBlock;
	}

	public boolean dropItems() {
		return dropItems;
	}

	public void setDropItems(boolean dropItems) {
		this.dropItems = dropItems;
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
