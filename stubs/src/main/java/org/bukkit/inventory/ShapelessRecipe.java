// Stand-in for the Paper API type org.bukkit.inventory.ShapelessRecipe: only the members this project calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
	private final NamespacedKey key;
	private final ItemStack output;
	private final List<RecipeChoice> ingredients = new ArrayList<>();
	private String group = "";

	public ShapelessRecipe(NamespacedKey key, ItemStack result) {
		this.key = Objects.requireNonNull(key, "key");
		// An air result is accepted here, unlike Bukkit, which rejects it in the constructor.
		this.output = Objects.requireNonNull(result, "result").clone();
	}

	public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
		if (ingredients.size() >= 9) {
			throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
		}
		ingredients.add(Objects.requireNonNull(ingredient, "ingredient"));
		return this;
	}

	public List<RecipeChoice> getChoiceList() {
		return new ArrayList<>(ingredients);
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
