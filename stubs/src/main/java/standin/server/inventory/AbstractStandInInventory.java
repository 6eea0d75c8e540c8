// Stand-in for what every Paper server inventory (CraftInventory) does with its slots: adding, finding, clearing.
package standin.server.inventory;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The slot work shared by the stand-in inventories, over {@link #getItem}/{@link #setItem} of the
 * kind. As on a Paper server, {@code getItem} hands out the stack in the slot itself (a change of its
 * amount shows in the inventory), {@code setItem} keeps a copy, and an empty slot reads as null.
 */
public abstract class AbstractStandInInventory implements Inventory {
    /** How many of the first slots are storage ({@link #addItem}, {@link #firstEmpty}). */
    protected int storageSize() {
        return getSize();
    }

    /** Whether the stack counts as nothing (null, air or no items). */
    public static boolean isNothing(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /** Adds the stacks to partial stacks of the same item first, then to empty slots; what did not fit is returned by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        if (items == null) {
            throw new IllegalArgumentException("Items cannot be null");
        }
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (isNothing(item)) {
                continue;
            }
            int max = Math.max(1, item.getType().getMaxStackSize());
            while (item.getAmount() > 0) {
                int partial = firstPartial(item, max);
                if (partial >= 0) {
                    ItemStack present = getItem(partial);
                    int moved = Math.min(max - present.getAmount(), item.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                int empty = firstEmpty();
                if (empty < 0) {
                    leftover.put(index, item);
                    break;
                }
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(max, item.getAmount()));
                setItem(empty, placed);
                item.setAmount(item.getAmount() - placed.getAmount());
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item, int max) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack present = getItem(slot);
            if (present != null && present.getAmount() < max && present.isSimilar(item)) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    /** Sets every slot from the array (slots past its end are emptied); a longer array is refused. */
    @Override
    public void setContents(ItemStack[] items) {
        if (items == null) {
            throw new IllegalArgumentException("Items cannot be null");
        }
        if (items.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize() + " or less");
        }
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getSize(); slot++) {
            if (getItem(slot) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clear() {
        for (int slot = 0; slot < getSize(); slot++) {
            setItem(slot, null);
        }
    }

    /** The item in the slot as one short text: {@code MATERIAL name xN}. */
    public static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getType().name());
        org.bukkit.inventory.meta.ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(' ').append(standin.server.Output.plain(meta.getDisplayName()));
        }
        if (stack.getAmount() != 1) {
            text.append(" x").append(stack.getAmount());
        }
        return text.toString();
    }
}
