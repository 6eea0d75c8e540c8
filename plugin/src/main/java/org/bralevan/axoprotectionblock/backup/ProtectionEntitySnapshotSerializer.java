/*
 * Turns a non-player entity into a ProtectionEntitySnapshot and spawns a new entity from one. Item
 * entities also store their stack through ItemStackCodec; every other entity stores an empty item
 * string.
 */
package org.bralevan.axoprotectionblock.backup;

import org.bralevan.axoprotectionblock.util.ItemStackCodec;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ProtectionEntitySnapshotSerializer {

    /**
     * Returns null for null, player or invalid entities, so callers must skip null results.
     */
    public ProtectionEntitySnapshot capture(Entity entity) {
        if (entity == null || entity instanceof Player || !entity.isValid()) {
            return null;
        }
        Location location = entity.getLocation();
        String item = "";
        if (entity instanceof Item itemEntity) {
            item = ItemStackCodec.encode(itemEntity.getItemStack());
        }
        return new ProtectionEntitySnapshot(
                entity.getType().name(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                entity.getCustomName(),
                entity.isCustomNameVisible(),
                entity.isGlowing(),
                entity.isSilent(),
                entity.isInvulnerable(),
                entity.hasGravity(),
                item
        );
    }

    /**
     * Returns false without spawning when the type name is unknown or the type cannot be spawned.
     * Otherwise it spawns first and then applies the stored flags. A false caused by a bad item
     * string therefore comes after the entity already exists in the world.
     */
    public boolean restore(World world, ProtectionEntitySnapshot snapshot) {
        EntityType type;
        try {
            type = EntityType.valueOf(snapshot.type());
        } catch (IllegalArgumentException exception) {
            return false;
        }
        if (!type.isSpawnable()) {
            return false;
        }
        Location location = new Location(world, snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch());
        Entity entity = world.spawnEntity(location, type);
        entity.setCustomName(snapshot.customName());
        entity.setCustomNameVisible(snapshot.customNameVisible());
        entity.setGlowing(snapshot.glowing());
        entity.setSilent(snapshot.silent());
        entity.setInvulnerable(snapshot.invulnerable());
        entity.setGravity(snapshot.gravity());
        // A null or blank item string leaves the stack the item entity was spawned with.
        if (entity instanceof Item itemEntity && snapshot.item() != null && !snapshot.item().isBlank()) {
            try {
                ItemStack item = ItemStackCodec.decode(snapshot.item());
                if (item != null && !item.getType().isAir()) {
                    itemEntity.setItemStack(item);
                }
            } catch (IllegalStateException ignored) {
                return false;
            }
        }
        return true;
    }
}
