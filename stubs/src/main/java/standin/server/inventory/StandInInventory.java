// Stand-in for a Paper server's chest-like inventory (CraftInventoryCustom): slots, holder and title, in memory.
package standin.server.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An inventory of a fixed number of slots, with its holder and the title its window shows. */
public class StandInInventory extends AbstractStandInInventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;

    /** A menu or chest inventory: {@code size} a multiple of 9 from 9 to 54 (or any size for the server's own kinds). */
    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, title, true);
    }

    protected StandInInventory(InventoryHolder holder, int size, Component title, boolean chestSize) {
        if (chestSize && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("Size must be positive: " + size);
        }
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title == null ? Component.text("Chest") : title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (isNothing(stack)) {
            slots[index] = null;
            return null;
        }
        return stack;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = isNothing(item) ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The title its window shows. */
    public Component title() {
        return title;
    }

    /** The title as legacy text (with section-sign colour codes), as {@code InventoryView.getTitle} gives it. */
    public String getTitle() {
        return LegacyComponentSerializer.legacySection().serialize(title);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + standin.server.Output.plain(title) + ", " + slots.length + " slots}";
    }
}
