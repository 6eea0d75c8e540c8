// Stand-in for the Paper API type org.bukkit.inventory.RecipeChoice: only the members this project calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public interface RecipeChoice extends Predicate<ItemStack> {
	@Override
	boolean test(ItemStack itemStack);

	/** Matches an item that is similar to one of the given stacks (same type and meta). */
	class ExactChoice implements RecipeChoice {
		private final List<ItemStack> choices;

		public ExactChoice(ItemStack stack) {
			this(List.of(stack));
		}

		public ExactChoice(List<ItemStack> stacks) {
			if (stacks == null || stacks.isEmpty()) {
				throw new IllegalArgumentException("Must have at least one choice");
			}
			List<ItemStack> copies = new ArrayList<>();
			for (ItemStack stack : stacks) {
				if (stack == null) {
					throw new IllegalArgumentException("Cannot have null choice");
				}
				copies.add(stack.clone());
			}
			this.choices = copies;
		}

		@Override
		public boolean test(ItemStack itemStack) {
			for (ItemStack choice : choices) {
				if (choice.isSimilar(itemStack)) {
					return true;
				}
			}
			return false;
		}
	}
}
