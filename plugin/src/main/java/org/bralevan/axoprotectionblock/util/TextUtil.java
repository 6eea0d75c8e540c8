/*
 * Turns configured texts into Adventure components and back into legacy or plain strings, and
 * delivers them to chat, the action bar, titles and item meta. component() is the entry point:
 * legacyToMiniMessage first rewrites legacy codes as MiniMessage tags, MiniMessage parses the
 * result, and the legacy and plain methods serialise that component. Each sending or item method
 * first asks ServerPlatform whether Paper extensions exist. Without them, the component is
 * flattened to a section-code string, passed through PumpkinTextCompatibility.styleLegacy and
 * handed to Bukkit's String methods.
 */
package org.bralevan.axoprotectionblock.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bralevan.axoprotectionblock.platform.PumpkinTextCompatibility;
import org.bralevan.axoprotectionblock.platform.ServerPlatform;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Text conversions of the plug-in: configured texts mix legacy codes ({@code &a}, {@code &l},
 * {@code &#RRGGBB}) with MiniMessage tags; they become components, legacy section strings
 * (inventory titles, boss bars, console) or plain text. Sending goes through the Adventure
 * API, with legacy-text fallbacks on Pumpkin/PatchBukkit.
 */
public final class TextUtil {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * Writes hex colours in the repeated-character §x form, the form Bukkit legacy strings such as
     * inventory titles use, rather than §#RRGGBB.
     */
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    /**
     * Used only as the fallback parser in component(); hexColors() lets it read &#RRGGBB as well
     * as the sixteen named codes.
     */
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.AMPERSAND_CHAR)
            .hexColors()
            .build();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final String HEX_DIGITS = "0123456789abcdefABCDEF";
    /**
     * One server tick is 50 ms (20 ticks a second); used both to turn tick counts into Durations
     * and back.
     */
    private static final int TICK_MILLIS = 50;

    private TextUtil() {
    }

    /** Parses a configured text with legacy codes and MiniMessage tags into a component. */
    public static Component component(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        try {
            // Converting the legacy codes first lets one MiniMessage pass handle both syntaxes in
            // the same string.
            return MINI_MESSAGE.deserialize(legacyToMiniMessage(text));
        } catch (RuntimeException exception) {
            // Reached only if MiniMessage throws; section signs are swapped for & so this parser
            // reads both code characters, while any MiniMessage tags stay as literal text.
            return LEGACY_AMPERSAND.deserialize(text.replace(LegacyComponentSerializer.SECTION_CHAR, LegacyComponentSerializer.AMPERSAND_CHAR));
        }
    }

    /** The component as a legacy string with section codes (hex colours as §x§R§R§G§G§B§B). */
    public static String legacy(Component component) {
        if (component == null) {
            return "";
        }
        return LEGACY_SECTION.serialize(component);
    }

    /** A configured text as a legacy string with section codes. */
    public static String legacy(String text) {
        return legacy(component(text));
    }

    /** A configured text without any formatting. */
    public static String plain(String text) {
        return plain(component(text));
    }

    public static String plain(Component component) {
        if (component == null) {
            return "";
        }
        return PLAIN.serialize(component);
    }

    public static void send(CommandSender sender, Component component) {
        if (sender == null || component == null) {
            return;
        }
        // On a server without Paper extensions, the component is sent as a styled legacy string
        // instead.
        if (pumpkin(sender.getServer())) {
            sender.sendMessage(PumpkinTextCompatibility.styleLegacy(legacy(component)));
            return;
        }
        sender.sendMessage(component);
    }

    /** Shows the component above the hot bar; Pumpkin/PatchBukkit has no action bar for plug-ins, so nothing is shown there. */
    public static void actionBar(Player player, Component component) {
        if (player == null || component == null || pumpkin(player.getServer())) {
            return;
        }
        player.sendActionBar(component);
    }

    public static void title(Player player, Title title) {
        if (player == null || title == null) {
            return;
        }
        if (pumpkin(player.getServer())) {
            // A Title built without times has none, so the client defaults 10, 70 and 20 ticks are
            // used; otherwise a fade-in of 500 ms gives ticks() = 10.
            Title.Times times = title.times();
            sendLegacyTitle(player, title.title(), title.subtitle(),
                    times == null ? 10 : ticks(times.fadeIn()),
                    times == null ? 70 : ticks(times.stay()),
                    times == null ? 20 : ticks(times.fadeOut()));
            return;
        }
        player.showTitle(title);
    }

    public static void title(Player player, Component title, Component subtitle, int fadeInTicks, int stayTicks, int fadeOutTicks) {
        if (player == null) {
            return;
        }
        Component main = title == null ? Component.empty() : title;
        Component sub = subtitle == null ? Component.empty() : subtitle;
        if (pumpkin(player.getServer())) {
            sendLegacyTitle(player, main, sub, fadeInTicks, stayTicks, fadeOutTicks);
            return;
        }
        // Negative tick counts are clamped to zero, and the cast to long comes before the
        // multiply, so a huge stay cannot overflow int; 70 ticks gives 3500 ms.
        player.showTitle(Title.title(main, sub, Title.Times.times(
                Duration.ofMillis((long) Math.max(0, fadeInTicks) * TICK_MILLIS),
                Duration.ofMillis((long) Math.max(0, stayTicks) * TICK_MILLIS),
                Duration.ofMillis((long) Math.max(0, fadeOutTicks) * TICK_MILLIS))));
    }

    /** Sets the item name; a name without its own italic setting is shown upright. */
    public static void setDisplayName(ItemMeta meta, Component name) {
        if (meta == null) {
            return;
        }
        // No player is at hand here, so the platform is detected from the global server.
        if (pumpkin(Bukkit.getServer())) {
            meta.setDisplayName(name == null ? null : PumpkinTextCompatibility.styleLegacy(legacy(name)));
            return;
        }
        meta.displayName(name == null ? null : upright(name));
    }

    /** Sets the item lore; lines without their own italic setting are shown upright. */
    public static void setLore(ItemMeta meta, List<Component> lore) {
        if (meta == null) {
            return;
        }
        boolean pumpkin = pumpkin(Bukkit.getServer());
        // A null list clears the lore on both paths, whereas an empty list sets empty lore.
        if (lore == null) {
            if (pumpkin) {
                meta.setLore(null);
            } else {
                meta.lore(null);
            }
            return;
        }
        if (pumpkin) {
            List<String> lines = new ArrayList<>(lore.size());
            for (Component line : lore) {
                // legacy(null) gives "", so a null line becomes an empty line here just as on the
                // component path.
                lines.add(PumpkinTextCompatibility.styleLegacy(legacy(line)));
            }
            meta.setLore(lines);
            return;
        }
        List<Component> lines = new ArrayList<>(lore.size());
        for (Component line : lore) {
            lines.add(line == null ? Component.empty() : upright(line));
        }
        meta.lore(lines);
    }

    private static void sendLegacyTitle(Player player, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(PumpkinTextCompatibility.styleLegacy(legacy(title)),
                PumpkinTextCompatibility.styleLegacy(legacy(subtitle)), fadeIn, stay, fadeOut);
    }

    private static Component upright(Component component) {
        // Item names and lore render italic by default; setting ITALIC to FALSE only where it is
        // unset keeps lines that ask for italic explicitly.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static int ticks(Duration duration) {
        // Integer division truncates, so 75 ms gives 1 tick and anything under 50 ms gives 0.
        return duration == null ? 0 : (int) (duration.toMillis() / TICK_MILLIS);
    }

    private static boolean pumpkin(Server server) {
        // Any platform that lacks Paper extensions takes the legacy-string paths, not only
        // Pumpkin.
        return !ServerPlatform.detect(server).supportsPaperExtensions();
    }

    /**
     * Turns legacy codes into MiniMessage tags, leaving MiniMessage tags as they are.
     * As in legacy text, a colour code ends the formats (bold, italic ...) opened by codes before it.
     */
    static String legacyToMiniMessage(String text) {
        StringBuilder result = new StringBuilder(text.length() + 16);
        boolean formatOpen = false;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char current = text.charAt(index);
            // A character that is not a code sign, or a code sign as the last character, is copied
            // unchanged.
            if ((current != '&' && current != LegacyComponentSerializer.SECTION_CHAR) || index + 1 >= length) {
                result.append(current);
                continue;
            }
            char code = Character.toLowerCase(text.charAt(index + 1));
            String colour = null;
            int consumed = 0;
            // &#RRGGBB spans 8 characters: the sign, '#' and six digits.
            if (code == '#' && isHex(text, index + 2, 6)) {
                colour = "#" + text.substring(index + 2, index + 8);
                consumed = 8;
            } else if (code == 'x' && isRepeatedHex(text, index + 2, current)) {
                StringBuilder hex = new StringBuilder("#");
                for (int digit = 0; digit < 6; digit++) {
                    hex.append(text.charAt(index + 3 + digit * 2));
                }
                colour = hex.toString();
                consumed = 14;
            } else {
                colour = namedColour(code);
                consumed = colour == null ? 0 : 2;
            }
            if (colour != null) {
                // Only formats opened by legacy codes are tracked; MiniMessage tags written
                // directly, such as <bold>, are not ended by a later colour code. Example:
                // "&l&aHi" becomes "<bold><reset><green>Hi", so Hi is green but not bold.
                if (formatOpen) {
                    result.append("<reset>");
                    formatOpen = false;
                }
                result.append('<').append(colour.toLowerCase(Locale.ROOT)).append('>');
                // Subtracting one accounts for the loop's own increment, so the next pass starts
                // right after the colour code.
                index += consumed - 1;
                continue;
            }
            String format = format(code);
            if (format != null) {
                result.append('<').append(format).append('>');
                // &r emits <reset> itself, so nothing remains open for a later colour to end.
                formatOpen = !format.equals("reset");
                index++;
                continue;
            }
            // An unknown code such as &z keeps its sign, and the following character is handled on
            // the next pass as ordinary text.
            result.append(current);
        }
        return result.toString();
    }

    private static boolean isHex(String text, int start, int count) {
        // Bounds check first, so a code cut off at the end of the text, such as "&#12ab", is not
        // treated as a colour.
        if (start + count > text.length()) {
            return false;
        }
        for (int index = start; index < start + count; index++) {
            if (HEX_DIGITS.indexOf(text.charAt(index)) < 0) {
                return false;
            }
        }
        return true;
    }

    // &x&R&R&G&G&B&B: six hex digits, each after the same code character
    private static boolean isRepeatedHex(String text, int start, char codeChar) {
        // Twelve characters must follow "&x": six pairs of sign and digit.
        if (start + 12 > text.length()) {
            return false;
        }
        for (int digit = 0; digit < 6; digit++) {
            int position = start + digit * 2;
            if (text.charAt(position) != codeChar || HEX_DIGITS.indexOf(text.charAt(position + 1)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String namedColour(char code) {
        return switch (code) {
            case '0' -> "black";
            case '1' -> "dark_blue";
            case '2' -> "dark_green";
            case '3' -> "dark_aqua";
            case '4' -> "dark_red";
            case '5' -> "dark_purple";
            case '6' -> "gold";
            case '7' -> "gray";
            case '8' -> "dark_gray";
            case '9' -> "blue";
            case 'a' -> "green";
            case 'b' -> "aqua";
            case 'c' -> "red";
            case 'd' -> "light_purple";
            case 'e' -> "yellow";
            case 'f' -> "white";
            default -> null;
        };
    }

    private static String format(char code) {
        return switch (code) {
            case 'k' -> "obfuscated";
            case 'l' -> "bold";
            case 'm' -> "strikethrough";
            case 'n' -> "underlined";
            case 'o' -> "italic";
            case 'r' -> "reset";
            default -> null;
        };
    }
}
