// Stand-in for the Paper API type org.bukkit.inventory.ShapedRecipe: only the members this project calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
	private final NamespacedKey key;
	private final ItemStack output;
	private String[] rows = new String[0];
	private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();
	private String group = "";

	public ShapedRecipe(NamespacedKey key, ItemStack result) {
		this.key = Objects.requireNonNull(key, "key");
		// An air result is accepted here, unlike Bukkit, whose constructor rejects it with an
		// IllegalArgumentException.
		this.output = Objects.requireNonNull(result, "result").clone();
	}

	/** Sets the rows (one to three, each one to three characters; a space is an empty slot). */
	public ShapedRecipe shape(String... shape) {
		if (shape == null || shape.length < 1 || shape.length > 3) {
			throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
		}
		int width = shape[0].length();
		for (String row : shape) {
			if (row == null || row.isEmpty() || row.length() > 3 || row.length() != width) {
				throw new IllegalArgumentException("Crafting rows should be 1, 2 or 3 characters, all of the same length");
			}
		}
		this.rows = shape.clone();
		Map<Character, RecipeChoice> kept = new HashMap<>(ingredients);
		ingredients.clear();
		for (String row : shape) {
			for (char symbol : row.toCharArray()) {
				if (symbol != ' ') {
					ingredients.put(symbol, kept.get(symbol));
				}
			}
		}
		return this;
	}

	public ShapedRecipe setIngredient(char symbol, RecipeChoice ingredient) {
		if (!ingredients.containsKey(symbol)) {
			throw new IllegalArgumentException("Symbol does not appear in the shape: " + symbol);
		}
		ingredients.put(symbol, ingredient);
		return this;
	}

	public String[] getShape() {
		return rows.clone();
	}

	public Map<Character, RecipeChoice> getChoiceMap() {
		return new LinkedHashMap<>(ingredients);
	}

	public void setGroup(String group) {
		this.group = Objects.requireNonNull(group, "group");
	}

	@Override
	public NamespacedKey getKey() {
		return key;
	}

	@Override
	public ItemStack getResult() {
		return output.clone();
	}
}
