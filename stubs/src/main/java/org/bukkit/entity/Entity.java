// Stand-in for the Paper API type org.bukkit.entity.Entity: only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
	Location getLocation();

	World getWorld();

	boolean teleport(Location location);

	boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

	CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);

	UUID getUniqueId();

	EntityType getType();

	boolean isValid();

	void remove();

	boolean isCustomNameVisible();

	void setCustomNameVisible(boolean flag);

	boolean isGlowing();

	void setGlowing(boolean flag);

	boolean isSilent();

	void setSilent(boolean flag);

	boolean isInvulnerable();

	void setInvulnerable(boolean flag);

	boolean hasGravity();

	void setGravity(boolean gravity);

	void setPersistent(boolean persistent);

	void setVisibleByDefault(boolean visibleByDefault);

	void setFireTicks(int ticks);

	void setFallDistance(float distance);
}
