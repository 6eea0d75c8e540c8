package org.bralevan.axoprotectionblock.menu;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Construye los elementos visibles reutilizados por todos los menús del plugin.
 *
 * <p>Cuando se parte de un {@link ItemStack} existente se trabaja sobre una
 * copia para no modificar el original.</p>
 */
public final class MenuItemBuilder {
    /**
     * Components hidden from every menu tooltip, so only the name and lore are visible.
     */
    private static final Set<DataComponentType> HIDDEN_TOOLTIP_COMPONENTS = Set.of(
            DataComponentTypes.ATTRIBUTE_MODIFIERS,
            DataComponentTypes.ENCHANTMENTS,
            DataComponentTypes.STORED_ENCHANTMENTS,
            DataComponentTypes.CAN_BREAK,
            DataComponentTypes.CAN_PLACE_ON,
            DataComponentTypes.UNBREAKABLE,
            DataComponentTypes.CUSTOM_MODEL_DATA,
            DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE,
            DataComponentTypes.DYED_COLOR,
            DataComponentTypes.TRIM,
            DataComponentTypes.POTION_CONTENTS,
            DataComponentTypes.POTION_DURATION_SCALE,
            DataComponentTypes.FIREWORK_EXPLOSION,
            DataComponentTypes.FIREWORKS,
            DataComponentTypes.PROFILE,
            DataComponentTypes.BANNER_PATTERNS,
            DataComponentTypes.BASE_COLOR,
            DataComponentTypes.MAP_ID,
            DataComponentTypes.MAP_DECORATIONS,
            DataComponentTypes.MAP_POST_PROCESSING,
            DataComponentTypes.BUNDLE_CONTENTS,
            DataComponentTypes.CONTAINER,
            DataComponentTypes.CONTAINER_LOOT,
            DataComponentTypes.BLOCK_DATA,
            DataComponentTypes.INSTRUMENT,
            DataComponentTypes.JUKEBOX_PLAYABLE,
            DataComponentTypes.LODESTONE_TRACKER
    );

    private final ItemStack itemStack;
    private final List<Component> lore = new ArrayList<>();
    private Component name = null;
    private Integer customModelData;
    private Boolean glow;

    private MenuItemBuilder(final Material material) {
        this.itemStack = new ItemStack(material);
    }

    private MenuItemBuilder(final ItemStack itemStack) {
        // Works on a clone so the caller's stack is never modified; null falls back to paper.
        this.itemStack = itemStack == null ? new ItemStack(Material.PAPER) : itemStack.clone();
    }

    /**
     * Crea un builder a partir de un material.
     */
    public static MenuItemBuilder item(final Material material) {
        return new MenuItemBuilder(material);
    }

    /**
     * Continúa trabajando sobre una copia del {@link ItemStack} indicado; si es
     * {@code null} se usa papel.
     */
    public static MenuItemBuilder item(final ItemStack itemStack) {
        return new MenuItemBuilder(itemStack);
    }

    /**
     * Devuelve un relleno vacío (aire).
     */
    public static ItemStack filler() {
        // Air has no meta, and cleanTooltip leaves it untouched.
        return new ItemStack(Material.AIR);
    }

    /**
     * Define la cantidad visible, limitada entre 1 y 64.
     */
    public MenuItemBuilder amount(final int amount) {
        // Clamped to one stack: 0 becomes 1 and 100 becomes 64.
        itemStack.setAmount(Math.max(1, Math.min(64, amount)));
        return this;
    }

    /**
     * Aplica un nombre visual al objeto.
     */
    public MenuItemBuilder name(final String name) {
        // A null name keeps any name set earlier.
        if (name != null) this.name = TextUtil.component(name);
        return this;
    }

    /**
     * Añade líneas de descripción visual.
     */
    public MenuItemBuilder lore(final String... lines) {
        // Lines accumulate across calls rather than replacing earlier ones.
        if (lines != null) Arrays.stream(lines).map(TextUtil::component).forEach(lore::add);
        return this;
    }

    /**
     * Añade las líneas indicadas a la descripción existente.
     */
    public MenuItemBuilder lore(final List<String> lines) {
        if (lines != null) lines.stream().map(TextUtil::component).forEach(lore::add);
        return this;
    }

    /**
     * Define un valor de modelo personalizado cuando el elemento lo requiere.
     */
    public MenuItemBuilder customModelData(final Integer customModelData) {
        this.customModelData = customModelData;
        return this;
    }

    /**
     * Marca si el objeto debe mostrar el brillo de encantamiento.
     */
    public MenuItemBuilder glow(final boolean glow) {
        this.glow = glow;
        return this;
    }

    /**
     * Finaliza el objeto aplicando todos los cambios y ocultando en el tooltip
     * los componentes listados.
     */
    public ItemStack build() {
        final ItemMeta meta = itemStack.getItemMeta();
        // Without meta, name, lore, model data and glow are silently skipped.
        if (meta == null) return cleanTooltip(itemStack);
        if (name != null) meta.displayName(name);
        // An empty lore list leaves any lore already on a cloned stack.
        if (!lore.isEmpty()) meta.lore(lore);
        // Negative values are ignored, the same as not setting one.
        if (customModelData != null && customModelData >= 0) meta.setCustomModelData(customModelData);
        // Only true is written; false or unset leaves any existing glint override as it was.
        if (glow != null && glow) meta.setEnchantmentGlintOverride(true);
        // Required because changes to the meta only reach the stack once it is set back.
        itemStack.setItemMeta(meta);
        return cleanTooltip(itemStack);
    }

    /**
     * Oculta en el tooltip los componentes listados, dejando visibles el nombre
     * y el lore. Modifica y devuelve el mismo objeto.
     */
    public static ItemStack cleanTooltip(final ItemStack itemStack) {
        // Null and air are returned unchanged, since neither can hold tooltip data.
        if (itemStack == null || itemStack.getType().isAir()) return itemStack;
        // hideTooltip(false) keeps the tooltip itself visible while hiding only the listed
        // components.
        itemStack.setData(DataComponentTypes.TOOLTIP_DISPLAY, TooltipDisplay.tooltipDisplay()
                .hideTooltip(false)
                .hiddenComponents(HIDDEN_TOOLTIP_COMPONENTS)
                .build());
        return itemStack;
    }
}
