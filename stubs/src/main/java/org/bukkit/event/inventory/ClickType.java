// Stand-in for the Paper API type org.bukkit.event.inventory.ClickType: only the members this project calls.
package org.bukkit.event.inventory;

/** How a player clicked a slot. */
public enum ClickType {
    LEFT,
    SHIFT_LEFT,
    RIGHT,
    SHIFT_RIGHT,
    /** A number key (1 to 9) pressed over a slot. */
    NUMBER_KEY,
    /** The drop key pressed over a slot. */
    DROP,
    /** The drop key pressed with control held. */
    CONTROL_DROP,
    /** A second left click in quick succession: collects similar items to the cursor. */
    DOUBLE_CLICK;

    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT;
    }

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick() {
        // Unlike Bukkit, CONTROL_DROP is not a shift click here.
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
