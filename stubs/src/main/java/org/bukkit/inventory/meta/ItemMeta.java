// Stand-in for the Paper API type org.bukkit.inventory.meta.ItemMeta: only the members this project calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
	boolean hasDisplayName();

	/** The name in legacy section-sign text, "" when there is none. */
	String getDisplayName();

	void setDisplayName(String name);

	void displayName(Component displayName);

	List<String> getLore();

	void setLore(List<String> lore);

	void lore(List<? extends Component> lore);

	boolean hasCustomModelData();

	void setCustomModelData(Integer data);

	void setEnchantmentGlintOverride(Boolean override);

	boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

	void addItemFlags(ItemFlag... itemFlags);

	ItemMeta clone();
}
