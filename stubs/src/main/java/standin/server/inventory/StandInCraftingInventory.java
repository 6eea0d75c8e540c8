// Stand-in for a Paper server's crafting table grid (CraftInventoryCrafting): a 3x3 matrix, the recipe it matches and the result slot.
package standin.server.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/** Slot 0 is the result, slots 1-9 the grid row by row. */
public final class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    private Recipe recipe;

    public StandInCraftingInventory(InventoryHolder holder) {
        super(holder, 10, Component.text("Crafting"), false);
    }

    /** Cell {@code index} (0-8) of the grid. */
    public ItemStack matrix(int index) {
        return getItem(index + 1);
    }

    /** Finds the first of the recipes the grid matches, and shows its result (none: no result). */
    public Recipe match(List<Recipe> recipes) {
        recipe = null;
        for (Recipe candidate : recipes) {
            if (candidate instanceof ShapedRecipe shaped ? matches(shaped) : candidate instanceof ShapelessRecipe shapeless && matches(shapeless)) {
                recipe = candidate;
                break;
            }
        }
        setResult(recipe == null ? null : recipe.getResult());
        return recipe;
    }

    @Override
    public Recipe getRecipe() {
        return recipe;
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    /** The shape at some place of the grid, each symbol's cell taking its choice and every other cell empty. */
    private boolean matches(ShapedRecipe shaped) {
        String[] rows = shaped.getShape();
        Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
        int height = rows.length;
        int width = rows[0].length();
        for (int top = 0; top + height <= 3; top++) {
            for (int left = 0; left + width <= 3; left++) {
                if (matchesAt(rows, choices, top, left)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(String[] rows, Map<Character, RecipeChoice> choices, int top, int left) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                ItemStack cell = matrix(row * 3 + column);
                boolean inShape = row >= top && row < top + rows.length && column >= left && column < left + rows[0].length();
                char symbol = inShape ? rows[row - top].charAt(column - left) : ' ';
                if (symbol == ' ') {
                    if (cell != null) {
                        return false;
                    }
                    continue;
                }
                RecipeChoice choice = choices.get(symbol);
                if (cell == null || choice == null || !choice.test(cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every non-empty cell takes one of the choices, each choice once. */
    private boolean matches(ShapelessRecipe shapeless) {
        List<RecipeChoice> left = new ArrayList<>(shapeless.getChoiceList());
        for (int index = 0; index < 9; index++) {
            ItemStack cell = matrix(index);
            if (cell == null) {
                continue;
            }
            RecipeChoice taken = null;
            for (RecipeChoice choice : left) {
                if (choice.test(cell)) {
                    taken = choice;
                    break;
                }
            }
            if (taken == null) {
                return false;
            }
            left.remove(taken);
        }
        return left.isEmpty();
    }
}
