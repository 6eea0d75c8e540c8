package org.bralevan.axoprotectionblock.platform;

/** Prefixes legacy text with white and reapplies white after every reset code. */
public final class PumpkinTextCompatibility {

    private PumpkinTextCompatibility() {
    }

    public static String styleLegacy(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Handles both reset cases. Example: "§aHi§rYo" becomes "§f§aHi§r§fYo".
        return "§f" + text.replace("§r", "§r§f").replace("§R", "§R§f");
    }
}
