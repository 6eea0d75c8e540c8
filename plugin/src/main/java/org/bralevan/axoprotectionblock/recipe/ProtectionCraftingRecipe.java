/*
 * Holds one protection block's crafting recipe: a lowercased id, a shaped or shapeless mode, an
 * output count and a nine-slot ingredient grid. The constructor normalizes each of these, so every
 * instance is valid once built. Accessors hand out clones, and the with-methods return a new
 * recipe instead of changing this one, so callers can never alter the stored grid.
 */
package org.bralevan.axoprotectionblock.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;

public final class ProtectionCraftingRecipe {

    public static final int MATRIX_SIZE = 9;

    private final String blockId;
    private final CraftingType craftingType;
    private final int amount;
    private final ItemStack[] matrix;

    public ProtectionCraftingRecipe(String blockId, CraftingType craftingType, int amount, ItemStack[] matrix) {
        this.blockId = normalizeBlockId(blockId);
        this.craftingType = craftingType == null ? CraftingType.SHAPED : craftingType;
        // Clamps the output count to 1..64; for example 0 becomes 1 and 100 becomes 64.
        this.amount = Math.max(1, Math.min(64, amount));
        this.matrix = normalizeMatrix(matrix);
    }

    public static ProtectionCraftingRecipe empty(String blockId) {
        return new ProtectionCraftingRecipe(blockId, CraftingType.SHAPED, 1, new ItemStack[MATRIX_SIZE]);
    }

    public String blockId() {
        return blockId;
    }

    public CraftingType craftingType() {
        return craftingType;
    }

    public int amount() {
        return amount;
    }

    public ItemStack ingredient(int index) {
        // An index outside 0..8 gives null, the same result as an empty slot.
        if (index < 0 || index >= MATRIX_SIZE) return null;
        return cloneItem(matrix[index]);
    }

    public ItemStack[] matrix() {
        ItemStack[] copy = new ItemStack[MATRIX_SIZE];
        for (int index = 0; index < MATRIX_SIZE; index++) {
            copy[index] = cloneItem(matrix[index]);
        }
        return copy;
    }

    public List<ItemStack> ingredients() {
        List<ItemStack> ingredients = new ArrayList<>();
        // Empty slots are skipped, so the list keeps grid order but loses slot positions; a shaped
        // layout can only be read through matrix().
        for (ItemStack itemStack : matrix) {
            if (!isEmpty(itemStack)) ingredients.add(cloneItem(itemStack));
        }
        return ingredients;
    }

    public boolean isEmpty() {
        for (ItemStack itemStack : matrix) {
            if (!isEmpty(itemStack)) return false;
        }
        return true;
    }

    public ProtectionCraftingRecipe withIngredient(int index, ItemStack itemStack) {
        ItemStack[] copy = matrix();
        // An index outside 0..8 is ignored, and the result is an unchanged copy.
        if (index >= 0 && index < MATRIX_SIZE) {
            copy[index] = cloneItem(itemStack);
        }
        return new ProtectionCraftingRecipe(blockId, craftingType, amount, copy);
    }

    public ProtectionCraftingRecipe withCraftingType(CraftingType craftingType) {
        // Passing the stored grid directly is harmless because the constructor clones it again.
        return new ProtectionCraftingRecipe(blockId, craftingType, amount, matrix);
    }

    public ProtectionCraftingRecipe withAmount(int amount) {
        return new ProtectionCraftingRecipe(blockId, craftingType, amount, matrix);
    }

    private static ItemStack[] normalizeMatrix(ItemStack[] source) {
        ItemStack[] normalized = new ItemStack[MATRIX_SIZE];
        if (source == null) return normalized;

        // A shorter source leaves the trailing slots null, and a longer one is cut to nine.
        int length = Math.min(source.length, MATRIX_SIZE);
        for (int index = 0; index < length; index++) {
            normalized[index] = cloneItem(source[index]);
        }
        return normalized;
    }

    // Copies keep a stack size of one; empty slots become null.
    private static ItemStack cloneItem(ItemStack itemStack) {
        if (isEmpty(itemStack)) return null;
        ItemStack copy = itemStack.clone();
        copy.setAmount(1);
        return copy;
    }

    public static boolean isEmpty(ItemStack itemStack) {
        // A stack whose type is air counts as empty, just like null.
        return itemStack == null || itemStack.getType().isAir();
    }

    private static String normalizeBlockId(String blockId) {
        // A null or blank id becomes "unknown"; any other id is trimmed and lowercased in the root
        // locale, so " Stone " becomes "stone".
        return blockId == null || blockId.isBlank() ? "unknown" : blockId.trim().toLowerCase(Locale.ROOT);
    }

    public enum CraftingType {
        SHAPED,
        SHAPELESS;

        public static CraftingType from(String value) {
            // Unrecognized or missing text falls back to SHAPED, and "sin_forma" is accepted as a
            // second spelling of shapeless.
            if (value == null || value.isBlank()) return SHAPED;

            return switch (value.trim().toLowerCase(Locale.ROOT)) {
                case "shapeless", "sin_forma" -> SHAPELESS;
                default -> SHAPED;
            };
        }

        public String configName() {
            // Gives "shaped" or "shapeless", which from() maps back to the same constant.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
