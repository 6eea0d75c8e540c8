// Stand-in for the Paper API type org.bukkit.Color: only the members this project calls.
package org.bukkit;

/** A colour with alpha (each part 0-255); colours made from RGB are opaque. */
public final class Color {
    public static final Color AQUA = fromRGB(0x00FFFF);

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        checkPart("Alpha", alpha);
        checkPart("Red", red);
        checkPart("Green", green);
        checkPart("Blue", blue);
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void checkPart(String name, int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " [" + value + "] is not between 0-255");
        }
    }

    /** An opaque colour from a 0xRRGGBB value; anything above 24 bits is refused. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        }
        return new Color(255, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    /** The colour as 0xRRGGBB (alpha left out). */
    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    /** The colour as 0xAARRGGBB. */
    public int asARGB() {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && asARGB() == that.asARGB();
    }

    @Override
    public int hashCode() {
        return asARGB();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + String.format("%08X", asARGB()) + "]";
    }
}
