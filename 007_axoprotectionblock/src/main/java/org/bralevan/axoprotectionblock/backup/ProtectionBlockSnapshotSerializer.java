/*
 * Records a block's position, material name and block-data string as a ProtectionBackupBlock, and
 * writes such records back under a ProtectionBackupConfig that turns block and container
 * restoration on or off separately. Tile data is captured only for materials accepted by
 * requiresTileSnapshot. It is kept as a string map (name, lock, container flag, furnace timers,
 * spawner settings, skull owner), sign lines, and slot-indexed encoded items, so the keys written
 * in captureTile must match the keys read in restoreTile and its helpers. Restoration sets the
 * block first and the tile second. An optional caller-owned map caches parsed BlockData by its
 * string across calls.
 */
package org.bralevan.axoprotectionblock.backup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.util.ItemStackCodec;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Furnace;
import org.bukkit.block.Lockable;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionBlockSnapshotSerializer {

    /**
     * The tile part is null either when the material needs no tile snapshot or when captureTile
     * found nothing to record, so restore treats both cases the same way.
     */
    public ProtectionBackupBlock capture(Block block) {
        Material material = block.getType();
        return new ProtectionBackupBlock(
                block.getX(),
                block.getY(),
                block.getZ(),
                material.name(),
                block.getBlockData().getAsString(),
                requiresTileSnapshot(material) ? captureTile(block.getState()) : null
        );
    }

    /**
     * Returns true only when restoring would write nothing new. A tile snapshot with containers
     * enabled is never skipped. With blocks disabled and no tile, there is nothing to write.
     * Otherwise a different material forces a restore, a stored data string must match exactly,
     * and with no data string the block is skipped only on a known, matching material. For
     * example, with snapshot material "STONE", blank data and a current block of STONE, this
     * returns true; an unrecognised material name returns false, and restoreBlockData then places
     * AIR.
     */
    public boolean shouldSkipRestore(Block block, ProtectionBackupBlock snapshot, ProtectionBackupConfig config) {
        boolean hasTileSnapshot = config.restoreContainers() && snapshot.tile() != null;
        if (hasTileSnapshot) {
            return false;
        }
        if (!config.restoreBlocks()) {
            return true;
        }
        Material expectedMaterial = Material.matchMaterial(snapshot.material());
        if (expectedMaterial != null && block.getType() != expectedMaterial) {
            return false;
        }
        String snapshotData = snapshot.blockData();
        if (snapshotData != null && !snapshotData.isBlank()) {
            return block.getBlockData().getAsString().equals(snapshotData);
        }
        return expectedMaterial != null && block.getType() == expectedMaterial;
    }

    /**
     * Parses the block-data string again on every call, because no cache is passed.
     */
    public void restore(Block block, ProtectionBackupBlock snapshot, ProtectionBackupConfig config) {
        restore(block, snapshot, config, null);
    }

    /**
     * blockDataCache may be null; when given, the caller keeps it between calls so identical data
     * strings are parsed once.
     */
    public void restore(
            Block block,
            ProtectionBackupBlock snapshot,
            ProtectionBackupConfig config,
            Map<String, BlockData> blockDataCache
    ) {
        if (config.restoreBlocks()) {
            restoreBlockData(block, snapshot, blockDataCache);
        }
        // Runs after restoreBlockData so that restoreTile's getState sees the block type that was
        // just placed, not the old one.
        if (config.restoreContainers() && snapshot.tile() != null) {
            restoreTile(block, snapshot.tile());
        }
    }

    /**
     * Gathers every kind of tile data into a single snapshot. A state that is several kinds at
     * once, such as a container that is also Nameable, adds entries from each.
     */
    private ProtectionTileSnapshot captureTile(BlockState state) {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();
        List<ProtectionTileSnapshot.InventoryItemSnapshot> inventoryItems = new ArrayList<>();
        captureNameAndLock(state, values);

        if (state instanceof Container container) {
            Inventory inventory = containerInventory(state, container);
            // The "container" flag makes the inventory be restored even when no items were stored,
            // so a container that was empty at capture is cleared on restore.
            values.put("container", "true");
            // A null inventory is recorded as size 0 and adds no items.
            values.put("container-size", Integer.toString(inventory == null ? 0 : inventory.getSize()));
            captureInventory(inventory, inventoryItems);
        }
        if (state instanceof Furnace furnace) {
            values.put("furnace-burn-time", Short.toString(furnace.getBurnTime()));
            values.put("furnace-cook-time", Short.toString(furnace.getCookTime()));
            values.put("furnace-cook-time-total", Integer.toString(furnace.getCookTimeTotal()));
        }
        if (state instanceof Sign sign) {
            // Always stores exactly four lines, read from indices 0 to 3.
            for (int i = 0; i < 4; i++) {
                lines.add(sign.getLine(i));
            }
        }
        if (state instanceof CreatureSpawner spawner) {
            EntityType type = spawner.getSpawnedType();
            // An empty string is stored when no type is set; restoreSpawner ignores blank types
            // and keeps the current one.
            values.put("spawner-type", type == null ? "" : type.name());
            values.put("spawner-delay", Integer.toString(spawner.getDelay()));
            values.put("spawner-min-delay", Integer.toString(spawner.getMinSpawnDelay()));
            values.put("spawner-max-delay", Integer.toString(spawner.getMaxSpawnDelay()));
            values.put("spawner-count", Integer.toString(spawner.getSpawnCount()));
            values.put("spawner-range", Integer.toString(spawner.getSpawnRange()));
            values.put("spawner-required-range", Integer.toString(spawner.getRequiredPlayerRange()));
            values.put("spawner-max-nearby", Integer.toString(spawner.getMaxNearbyEntities()));
        }
        if (state instanceof Skull skull) {
            OfflinePlayer owner = skull.getOwningPlayer();
            // The UUID is stored whenever an owner exists, but the name only when it is non-blank,
            // so restoreSkull can have a UUID without a name.
            if (owner != null) {
                values.put("skull-owner-uuid", owner.getUniqueId().toString());
                if (owner.getName() != null && !owner.getName().isBlank()) {
                    values.put("skull-owner-name", owner.getName());
                }
            }
        }
        ProtectionTileSnapshot snapshot = new ProtectionTileSnapshot(
                state.getType().name(),
                values,
                lines,
                inventoryItems,
                List.of()
        );
        // Returns null when nothing was recorded. A container always adds the "container" key and
        // a sign always adds four lines, so neither of them ever yields null.
        return snapshot.empty() ? null : snapshot;
    }

    /**
     * Matches by name suffix or by exact name. For example, "OAK_WALL_HANGING_SIGN" ends with
     * "_SIGN", and "SPAWNER" is in the switch. Null and air materials never qualify.
     */
    private boolean requiresTileSnapshot(Material material) {
        if (material == null || material.isAir()) {
            return false;
        }
        String name = material.name();
        return name.endsWith("SHULKER_BOX")
                || name.endsWith("_SIGN")
                || name.endsWith("_WALL_SIGN")
                || name.endsWith("_HANGING_SIGN")
                || name.endsWith("_WALL_HANGING_SIGN")
                || name.endsWith("_HEAD")
                || name.endsWith("_WALL_HEAD")
                || name.endsWith("_SKULL")
                || name.endsWith("_WALL_SKULL")
                || switch (name) {
                    case "CHEST", "TRAPPED_CHEST", "BARREL", "HOPPER", "DROPPER", "DISPENSER",
                            "FURNACE", "BLAST_FURNACE", "SMOKER", "BREWING_STAND", "JUKEBOX",
                            "LECTERN", "DECORATED_POT", "CRAFTER", "BEACON", "COMMAND_BLOCK",
                            "STRUCTURE_BLOCK", "JIGSAW", "CHISELED_BOOKSHELF", "ENDER_CHEST",
                            "COMPARATOR", "DAYLIGHT_DETECTOR", "SCULK_SENSOR", "SCULK_CATALYST",
                            "SCULK_SHRIEKER", "SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL",
                            "SPAWNER", "MOB_SPAWNER" -> true;
                    default -> false;
                };
    }

    /**
     * Blank names and locks are left out. restoreTile only sets keys that are present, so in that
     * case the block's current name or lock stays unchanged.
     */
    private void captureNameAndLock(BlockState state, Map<String, String> values) {
        if (state instanceof Nameable nameable) {
            String customName = nameable.getCustomName();
            if (customName != null && !customName.isBlank()) {
                values.put("custom-name", customName);
            }
        }
        if (state instanceof Lockable lockable) {
            String lock = lockable.getLock();
            if (lock != null && !lock.isBlank()) {
                values.put("lock", lock);
            }
        }
    }

    /**
     * Empty and air slots are skipped, but each stored item keeps its original slot index, so
     * restoreInventory can put it back in the same position.
     */
    private void captureInventory(Inventory inventory, List<ProtectionTileSnapshot.InventoryItemSnapshot> target) {
        if (inventory == null) {
            return;
        }
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            target.add(new ProtectionTileSnapshot.InventoryItemSnapshot(
                    slot,
                    ItemStackCodec.encode(item)
            ));
        }
    }

    /**
     * Prefers the full block-data string. If it is blank, or Bukkit.createBlockData rejects it
     * with IllegalArgumentException, only the material is set, and an unknown material becomes
     * AIR. The false argument stops physics updates when the block is placed. Because
     * computeIfAbsent stores nothing when the mapping function throws, a bad string is parsed
     * again on each call.
     */
    private void restoreBlockData(Block block, ProtectionBackupBlock snapshot, Map<String, BlockData> blockDataCache) {
        String dataText = snapshot.blockData();
        try {
            if (dataText != null && !dataText.isBlank()) {
                BlockData data = blockDataCache == null
                        ? Bukkit.createBlockData(dataText)
                        : blockDataCache.computeIfAbsent(dataText, Bukkit::createBlockData);
                block.setBlockData(data, false);
                return;
            }
        } catch (IllegalArgumentException ignored) {
            // Fall back to material-only restoration when the block data can't be parsed.
        }
        Material material = Material.matchMaterial(snapshot.material());
        block.setType(material == null ? Material.AIR : material, false);
    }

    /**
     * All setters change a BlockState copy. They reach the world only through the single update
     * call at the end, and that call happens only if some handler reported a change.
     */
    private void restoreTile(Block block, ProtectionTileSnapshot snapshot) {
        BlockState state = block.getState();
        boolean updated = false;

        if (state instanceof Nameable nameable && snapshot.values().containsKey("custom-name")) {
            nameable.setCustomName(snapshot.values().get("custom-name"));
            updated = true;
        }
        if (state instanceof Lockable lockable && snapshot.values().containsKey("lock")) {
            lockable.setLock(snapshot.values().get("lock"));
            updated = true;
        }
        // restoreInventory clears the inventory first, so stale items are removed even when the
        // snapshot holds none.
        if (state instanceof Container container && shouldRestoreInventory(snapshot)) {
            restoreInventory(containerInventory(state, container), snapshot.inventory());
            updated = true;
        }
        if (state instanceof Furnace furnace) {
            updated |= restoreFurnace(furnace, snapshot.values());
        }
        if (state instanceof Sign sign && !snapshot.lines().isEmpty()) {
            // Writes at most four lines; if fewer are stored, the remaining lines of the sign are
            // left as they are.
            for (int i = 0; i < Math.min(4, snapshot.lines().size()); i++) {
                sign.setLine(i, snapshot.lines().get(i));
            }
            updated = true;
        }
        if (state instanceof CreatureSpawner spawner) {
            updated |= restoreSpawner(spawner, snapshot.values());
        }
        if (state instanceof Skull skull) {
            updated |= restoreSkull(skull, snapshot.values());
        }

        if (updated) {
            // force is true, so the state is written even if the block type no longer matches;
            // false stops physics updates.
            state.update(true, false);
        }
    }

    /**
     * A value that fails to parse falls back to the furnace's current value, but the key still
     * counts as a change.
     */
    private boolean restoreFurnace(Furnace furnace, Map<String, String> values) {
        boolean changed = false;
        if (values.containsKey("furnace-burn-time")) {
            furnace.setBurnTime(parseShort(values.get("furnace-burn-time"), furnace.getBurnTime()));
            changed = true;
        }
        if (values.containsKey("furnace-cook-time")) {
            furnace.setCookTime(parseShort(values.get("furnace-cook-time"), furnace.getCookTime()));
            changed = true;
        }
        if (values.containsKey("furnace-cook-time-total")) {
            furnace.setCookTimeTotal(parseInt(values.get("furnace-cook-time-total"), furnace.getCookTimeTotal()));
            changed = true;
        }
        return changed;
    }

    /**
     * Each key that is present is applied on its own. Unparsable numbers keep the current value,
     * and an unknown type name is ignored.
     */
    private boolean restoreSpawner(CreatureSpawner spawner, Map<String, String> values) {
        boolean changed = false;
        String type = values.get("spawner-type");
        if (type != null && !type.isBlank()) {
            try {
                spawner.setSpawnedType(EntityType.valueOf(type));
                changed = true;
            } catch (IllegalArgumentException ignored) {
                // Keep current spawner type for unknown entity types.
            }
        }
        if (values.containsKey("spawner-delay")) {
            spawner.setDelay(parseInt(values.get("spawner-delay"), spawner.getDelay()));
            changed = true;
        }
        if (values.containsKey("spawner-min-delay")) {
            int minDelay = parseInt(values.get("spawner-min-delay"), spawner.getMinSpawnDelay());
            // Sets the stored maximum first whenever the new minimum would exceed the current
            // maximum, so the minimum is never above the maximum when it is set. For example, with
            // current max 800 and snapshot min 900 and max 1200, max becomes 1200 before min
            // becomes 900.
            if (minDelay > spawner.getMaxSpawnDelay() && values.containsKey("spawner-max-delay")) {
                spawner.setMaxSpawnDelay(parseInt(values.get("spawner-max-delay"), spawner.getMaxSpawnDelay()));
            }
            spawner.setMinSpawnDelay(minDelay);
            changed = true;
        }
        // Applied again even if it was already set above; the value is the same, so this is
        // harmless.
        if (values.containsKey("spawner-max-delay")) {
            spawner.setMaxSpawnDelay(parseInt(values.get("spawner-max-delay"), spawner.getMaxSpawnDelay()));
            changed = true;
        }
        if (values.containsKey("spawner-count")) {
            spawner.setSpawnCount(parseInt(values.get("spawner-count"), spawner.getSpawnCount()));
            changed = true;
        }
        if (values.containsKey("spawner-range")) {
            spawner.setSpawnRange(parseInt(values.get("spawner-range"), spawner.getSpawnRange()));
            changed = true;
        }
        if (values.containsKey("spawner-required-range")) {
            spawner.setRequiredPlayerRange(parseInt(values.get("spawner-required-range"), spawner.getRequiredPlayerRange()));
            changed = true;
        }
        if (values.containsKey("spawner-max-nearby")) {
            spawner.setMaxNearbyEntities(parseInt(values.get("spawner-max-nearby"), spawner.getMaxNearbyEntities()));
            changed = true;
        }
        return changed;
    }

    /**
     * Prefers the UUID. A malformed UUID string makes UUID.fromString throw, and the code then
     * falls back to the stored name. Returns false when neither key can be used.
     */
    private boolean restoreSkull(Skull skull, Map<String, String> values) {
        String uuid = values.get("skull-owner-uuid");
        if (uuid != null && !uuid.isBlank()) {
            try {
                skull.setOwningPlayer(Bukkit.getOfflinePlayer(UUID.fromString(uuid)));
                return true;
            } catch (IllegalArgumentException ignored) {
                // Fall through to name-only restoration when the UUID is invalid.
            }
        }
        String name = values.get("skull-owner-name");
        if (name != null && !name.isBlank()) {
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(name));
            return true;
        }
        return false;
    }

    private boolean shouldRestoreInventory(ProtectionTileSnapshot snapshot) {
        // Either the capture-time flag or any stored item is enough to trigger inventory
        // restoration.
        return "true".equalsIgnoreCase(snapshot.values().get("container")) || !snapshot.inventory().isEmpty();
    }

    /**
     * For a chest, this uses only that block's own inventory, not a combined double-chest view, so
     * each half of a double chest is captured and restored separately.
     */
    private Inventory containerInventory(BlockState state, Container container) {
        if (state instanceof Chest chest) {
            return chest.getBlockInventory();
        }
        return container.getInventory();
    }

    /**
     * Items whose slot is outside the current inventory are dropped. For example, a snapshot slot
     * 7 restored into a 5-slot inventory is skipped. An entry that fails to decode is skipped on
     * its own, and the other entries are still restored.
     */
    private void restoreInventory(Inventory inventory, List<ProtectionTileSnapshot.InventoryItemSnapshot> snapshots) {
        if (inventory == null) {
            return;
        }
        inventory.clear();
        int size = inventory.getSize();
        for (ProtectionTileSnapshot.InventoryItemSnapshot itemSnapshot : snapshots) {
            if (itemSnapshot.slot() < 0 || itemSnapshot.slot() >= size) {
                continue;
            }
            try {
                ItemStack item = ItemStackCodec.decode(itemSnapshot.item());
                if (item != null && !item.getType().isAir()) {
                    inventory.setItem(itemSnapshot.slot(), item);
                }
            } catch (IllegalStateException ignored) {
                // Ignore one broken item entry instead of aborting the whole restore.
            }
        }
    }

    /**
     * Returns the fallback for null or non-numeric text, since Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Also returns the fallback for values outside the short range; for example, "40000" returns
     * the fallback.
     */
    private short parseShort(String value, short fallback) {
        try {
            return Short.parseShort(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
