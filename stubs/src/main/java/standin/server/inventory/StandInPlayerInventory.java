// Stand-in for a Paper server's player inventory (CraftInventoryPlayer): 36 storage slots, armour, off hand and the held slot.
package standin.server.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's 41 slots as on a Paper server: 0-8 the hotbar, 9-35 the rest of the storage, 36-39 the
 * armour, 40 the off hand. The held slot is one of the hotbar's.
 */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int SIZE = 41;
    public static final int STORAGE = 36;
    public static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private volatile int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, SIZE, Component.text("Inventory"), false);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    /** The stack in the held slot, or an air stack when it is empty. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack stack = getItem(heldSlot);
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack stack = getItem(OFF_HAND);
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack stack = switch (slot.name()) {
            case "HAND" -> getItemInMainHand();
            case "OFF_HAND" -> getItemInOffHand();
            case "FEET" -> getItem(36);
            case "LEGS" -> getItem(37);
            case "CHEST" -> getItem(38);
            case "HEAD" -> getItem(39);
            default -> null;
        };
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }
}
