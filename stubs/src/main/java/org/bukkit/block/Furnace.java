// Stand-in for the Paper API type org.bukkit.block.Furnace: only the members this project calls.
package org.bukkit.block;

/** A furnace with its burn and cook times, in ticks. */
public interface Furnace extends Container {
    short getBurnTime();

    void setBurnTime(short burnTime);

    short getCookTime();

    void setCookTime(short cookTime);

    int getCookTimeTotal();

    void setCookTimeTotal(int cookTimeTotal);
}
