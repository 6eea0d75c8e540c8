/*
 * Adapts the ItemsAdder API to ItemsAdderHook. Each ID is treated as either a custom item
 * (CustomStack) or a custom block (CustomBlock), and when the namespaced form misses, the lookup
 * retries with the part after the first colon. IDs are trimmed and lowercased by normalize, and
 * sameId accepts a match with or without a namespace on either side. API errors become null, false
 * or an empty string. Misses and failures are each logged once per ID through two concurrent sets.
 * The ItemsAdder resolveBlockMaterial variant finds a block ID and then resolves it through the
 * String variant.
 */
package org.bralevan.axoprotectionblock.hook.itemsadder;

import dev.lone.itemsadder.api.CustomBlock;
import dev.lone.itemsadder.api.CustomStack;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

final class ItemsAdderApiHook implements ItemsAdderHook {

    private final JavaPlugin plugin;
    /**
     * Keys take the form "item:missing:<id>" or "item:failure:<id>", so a miss and a failure for
     * the same ID are each logged once, separately. Entries are never removed.
     */
    private final Set<String> warnedItems = ConcurrentHashMap.newKeySet();
    /**
     * Same scheme with "block:" keys, filled by block ID reads and placements.
     */
    private final Set<String> warnedBlocks = ConcurrentHashMap.newKeySet();

    ItemsAdderApiHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean available() {
        // Always true, which sets it apart from the disabled hook's default of false.
        return true;
    }

    @Override
    public ItemStack createItem(String itemId) {
        // normalize turns null into "", so null and blank IDs both return null here without
        // logging.
        String normalized = normalize(itemId);
        if (normalized.isBlank()) {
            return null;
        }

        // Lookups go item then block, full ID first and bare ID second. For "pack:shield" the
        // order is CustomStack "pack:shield", CustomBlock "pack:shield", CustomStack "shield",
        // then CustomBlock "shield". A hit returns a clone, so edits by the caller do not reach
        // the stack the API returned.
        try {
            CustomStack customStack = CustomStack.getInstance(normalized);
            if (customStack != null && customStack.getItemStack() != null) {
                return customStack.getItemStack().clone();
            }

            CustomBlock customBlock = CustomBlock.getInstance(normalized);
            if (customBlock != null && customBlock.getItemStack() != null) {
                return customBlock.getItemStack().clone();
            }

            // Fall back to the ID without its namespace.
            if (normalized.contains(":")) {
                String simpleId = normalized.substring(normalized.indexOf(':') + 1);
                CustomStack simpleStack = CustomStack.getInstance(simpleId);
                if (simpleStack != null && simpleStack.getItemStack() != null) {
                    return simpleStack.getItemStack().clone();
                }

                CustomBlock simpleBlock = CustomBlock.getInstance(simpleId);
                if (simpleBlock != null && simpleBlock.getItemStack() != null) {
                    return simpleBlock.getItemStack().clone();
                }
            }

            // Reached only when every lookup has missed. The miss is logged once per normalized
            // ID.
            warnMissing(this.warnedItems, "item", normalized);
            return null;
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(this.warnedItems, "item", normalized, exception);
            return null;
        }
    }

    @Override
    public boolean matchesCustomItem(ItemStack itemStack, String itemId) {
        String expectedId = normalize(itemId);
        if (itemStack == null || itemStack.getType().isAir() || expectedId.isBlank()) {
            return false;
        }

        try {
            // Custom items are checked before custom blocks, each by namespaced and bare ID
            // through sameId. So an expected "shield" matches an item whose namespaced ID is
            // "pack:shield".
            CustomStack customStack = CustomStack.byItemStack(itemStack);
            if (customStack != null && (
                    sameId(customStack.getNamespacedID(), expectedId)
                            || sameId(customStack.getId(), expectedId)
            )) {
                return true;
            }

            CustomBlock customBlock = CustomBlock.byItemStack(itemStack);
            return customBlock != null && (
                    sameId(customBlock.getNamespacedID(), expectedId)
                            || sameId(customBlock.getId(), expectedId)
            );
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(this.warnedItems, "item", expectedId, exception);
            return false;
        }
    }

    @Override
    public String customBlockId(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return "";
        }

        try {
            // A custom block's ID wins over a custom item's. Both are returned lowercased, and a
            // stack that is neither yields "".
            CustomBlock customBlock = CustomBlock.byItemStack(itemStack);
            if (customBlock != null) {
                return normalize(customBlock.getNamespacedID());
            }

            CustomStack customStack = CustomStack.byItemStack(itemStack);
            if (customStack == null) {
                return "";
            }

            // Not a custom block: fall back to the custom item's namespaced ID.
            return normalize(customStack.getNamespacedID());
        } catch (RuntimeException | LinkageError exception) {
            // Every failure here shares one fixed key, so only the first failure of this method is
            // logged by an instance.
            warnFailure(this.warnedBlocks, "block", "inventory-item", exception);
            return "";
        }
    }

    @Override
    public boolean placeCustomBlock(Block block, String blockId) {
        String normalized = normalize(blockId);
        if (block == null || normalized.isBlank()) {
            return false;
        }

        try {
            // If the target already holds the requested custom block, success is reported without
            // placing it again.
            CustomBlock placed = CustomBlock.byAlreadyPlaced(block);
            if (placed != null && (
                    sameId(placed.getNamespacedID(), normalized)
                            || sameId(placed.getId(), normalized)
            )) {
                return true;
            }

            // Otherwise placement tries the full ID, then the bare ID after the first colon, and
            // finally the static place call with the full ID. A non-null result from place counts
            // as success.
            CustomBlock customBlock = CustomBlock.getInstance(normalized);
            if (customBlock != null) {
                return customBlock.place(block.getLocation()) != null;
            }

            if (normalized.contains(":")) {
                String simpleId = normalized.substring(normalized.indexOf(':') + 1);
                CustomBlock simpleBlock = CustomBlock.getInstance(simpleId);
                if (simpleBlock != null) {
                    return simpleBlock.place(block.getLocation()) != null;
                }
            }

            // Last resort: let ItemsAdder resolve the ID itself.
            return CustomBlock.place(normalized, block.getLocation()) != null;
        } catch (RuntimeException | LinkageError exception) {
            warnFailure(this.warnedBlocks, "block", normalized, exception);
            return false;
        }
    }

    @Override
    public boolean removeCustomBlock(Block block, boolean dropItems) {
        if (block == null) {
            return false;
        }

        try {
            // Only a block that already holds an ItemsAdder custom block is removed, and the API's
            // remove result is returned. Failures are logged every time and skip the once-per-ID
            // sets.
            CustomBlock customBlock = CustomBlock.byAlreadyPlaced(block);
            return customBlock != null && customBlock.remove();
        } catch (RuntimeException | LinkageError exception) {
            this.plugin.getLogger().warning("No se pudo remover un bloque de ItemsAdder: " + exception.getMessage());
            return false;
        }
    }

    @Override
    public org.bukkit.Material resolveBlockMaterial(String blockId) {
        String normalized = normalize(blockId);
        if (normalized.isBlank()) {
            return null;
        }

        // The custom block is found by full ID, then by the part after the first colon. Its
        // material comes from the first of three sources that yields a non-air block material:
        // base block data, generated block data, then the block that CustomBlock refers to. Each
        // source has its own try, so an exception in one still lets the next be tried.
        try {
            CustomBlock customBlock = CustomBlock.getInstance(normalized);
            if (customBlock == null && normalized.contains(":")) {
                customBlock = CustomBlock.getInstance(normalized.substring(normalized.indexOf(':') + 1));
            }
            if (customBlock == null) {
                return null;
            }

            // 1. Base block data
            try {
                org.bukkit.block.data.BlockData data = customBlock.getBaseBlockData();
                if (data != null && data.getMaterial().isBlock() && !data.getMaterial().isAir()) {
                    return data.getMaterial();
                }
            } catch (Throwable ignored) {}

            // 2. Generated block data
            try {
                org.bukkit.block.data.BlockData data = customBlock.generateBlockData();
                if (data != null && data.getMaterial().isBlock() && !data.getMaterial().isAir()) {
                    return data.getMaterial();
                }
            } catch (Throwable ignored) {}

            // 3. Placed block fallback: may be air before placement and should not fail resolution.
            try {
                Block b = customBlock.getBlock();
                if (b != null && b.getType().isBlock() && !b.getType().isAir()) {
                    return b.getType();
                }
            } catch (Throwable ignored) {}

            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public org.bukkit.Material resolveBlockMaterial(org.bukkit.inventory.ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return null;
        }

        // A vanilla block item maps to its own type without consulting ItemsAdder.
        if (itemStack.getType().isBlock()) {
            return itemStack.getType();
        }

        try {
            // The custom block's namespaced ID is resolved first. If that gives null,
            // customBlockId is asked, which may return a custom item's ID instead, and that ID is
            // resolved again.
            CustomBlock customBlock = CustomBlock.byItemStack(itemStack);
            if (customBlock != null) {
                org.bukkit.Material m = resolveBlockMaterial(customBlock.getNamespacedID());
                if (m != null) {
                    return m;
                }
            }

            String id = customBlockId(itemStack);
            if (id.isBlank()) {
                return null;
            }

            org.bukkit.Material m = resolveBlockMaterial(id);
            if (m == null) {
                return null;
            }

            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank IDs never match. Otherwise two IDs match when they are equal, or when exactly one side
     * has a namespace and the other equals its part after the first colon. "pack:shield" matches
     * "shield" either way round, while "a:shield" and "b:shield" do not match.
     */
    static boolean sameId(String actualId, String expectedId) {
        String actual = normalize(actualId);
        String expected = normalize(expectedId);
        if (actual.isBlank() || expected.isBlank()) {
            return false;
        }
        if (actual.equals(expected)) {
            return true;
        }

        int actualColon = actual.indexOf(':');
        int expectedColon = expected.indexOf(':');
        if (expectedColon == -1 && actualColon != -1) {
            String actualNoNs = actual.substring(actualColon + 1);
            if (actualNoNs.equals(expected)) {
                return true;
            }
        }
        if (actualColon == -1 && expectedColon != -1) {
            String expectedNoNs = expected.substring(expectedColon + 1);
            if (expectedNoNs.equals(actual)) {
                return true;
            }
        }

        return false;
    }

    private void warnMissing(Set<String> warned, String type, String id) {
        // Set.add is true only on first insertion, so each miss key logs once.
        if (warned.add(type + ":missing:" + id)) {
            this.plugin.getLogger().warning("ItemsAdder no encontró el " + type + " '" + id + "'.");
        }
    }

    private void warnFailure(Set<String> warned, String type, String id, Throwable exception) {
        // Logs once per failure key, in a key space separate from misses.
        if (warned.add(type + ":failure:" + id)) {
            this.plugin.getLogger().warning("No se pudo leer el " + type + " de ItemsAdder '" + id + "': " + exception.getMessage());
        }
    }
}
