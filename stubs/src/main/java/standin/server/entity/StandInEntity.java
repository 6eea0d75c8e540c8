// Stand-in for a Paper server's entity (CraftEntity): id, kind, position, name, flags and persistent data, in memory.
package standin.server.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import standin.inventory.StandInPersistentDataContainer;
import standin.server.Output;
import standin.server.world.StandInWorld;

/**
 * An entity of a stand-in world. It is valid from when it is spawned into a world until it is
 * removed. As a command sender it holds no permission and ignores what it is sent.
 */
public class StandInEntity implements Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private volatile Location location;
    private volatile boolean valid;
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile boolean glowing;
    private volatile boolean silent;
    private volatile boolean invulnerable;
    private volatile boolean gravity = true;
    private volatile boolean persistent = true;
    private volatile boolean visibleByDefault = true;
    private volatile int fireTicks;
    private volatile float fallDistance;
    private final StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    public StandInEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected StandInEntity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location == null ? null : location.clone();
    }

    /** Puts the entity into the world (it becomes valid); called once its spawn went through. */
    public void spawnIn(StandInWorld world) {
        valid = true;
        world.addEntity(this);
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /** Sets the position with no event; moves the entity to the location's world. */
    public void setLocation(Location target) {
        World from = location == null ? null : location.getWorld();
        location = target.clone();
        if (valid && from != target.getWorld()) {
            if (from instanceof StandInWorld old) {
                old.removeEntity(this);
            }
            if (target.getWorld() instanceof StandInWorld now) {
                now.addEntity(this);
            }
        }
    }

    @Override
    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /**
     * Moves any valid entity at once, whatever its passengers, where a Paper server refuses to
     * teleport an entity that carries passengers unless told to keep them.
     */
    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (target == null || target.getWorld() == null) {
            throw new IllegalArgumentException("Location and its world cannot be null");
        }
        if (!valid) {
            return false;
        }
        setLocation(target);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(target, cause));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    /** Takes the entity out of its world; it is no longer valid. */
    @Override
    public void remove() {
        valid = false;
        if (getWorld() instanceof StandInWorld world) {
            world.removeEntity(this);
        }
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public void setVisibleByDefault(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** The custom name (plain), else the kind's name, e.g. {@code Armor Stand}. */
    @Override
    public String getName() {
        return customName != null ? Output.plain(customName) : StandInWorld.pretty(type.name());
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public void sendMessage(String message) {
    }

    /**
     * Always false here, where a Paper server still grants an entity any registered permission
     * whose default is true.
     */
    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    /**
     * Always empty here, while a Paper server lists the default permissions the entity holds.
     */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Entity entity && uniqueId.equals(entity.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        Location at = location;
        return getClass().getSimpleName() + "{" + type + " " + uniqueId
                + (at == null ? "" : String.format(java.util.Locale.ROOT, " at %.1f %.1f %.1f", at.getX(), at.getY(), at.getZ())) + "}";
    }
}
