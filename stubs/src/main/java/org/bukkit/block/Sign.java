// Stand-in for the Paper API type org.bukkit.block.Sign: only the members this project calls.
package org.bukkit.block;

/** A sign with four lines of text (its front side). */
public interface Sign extends BlockState {
    String getLine(int index);

    void setLine(int index, String line);
}
