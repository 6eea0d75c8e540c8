/*
 * Runs a menu item's configured actions for a player. It checks that the item is enabled and that
 * the player has its permission, plays the item's sound, sends its messages, and then runs each
 * command line, routed by a case-insensitive prefix. Placeholders are substituted before any text
 * is sent or run. playSound is also public and silently skips sound names it cannot resolve.
 */
package org.bralevan.axoprotectionblock.menu.model;

import java.util.Locale;
import java.util.Map;

import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class MenuActionDispatcher {
    private MenuActionDispatcher() {
    }

    /**
     * Returns true only once the item passes the null, enabled and permission checks; the actions
     * after that run in a fixed order: sound, then messages, then commands.
     */
    public static boolean execute(Player player, MenuItemDefinition item, Map<String, String> placeholders) {
        if (player == null || item == null) {
            return false;
        }

        if (!item.enabled()) {
            return false;
        }

        // A blank permission means no check at all. When a player is denied, the optional message
        // is sent, a fixed refusal sound plays, and no action runs.
        if (!item.permission().isBlank() && !player.hasPermission(item.permission())) {
            if (!item.permissionMessage().isBlank()) {
                String msg = applyPlaceholders(item.permissionMessage(), player, placeholders);
                player.sendMessage(TextUtil.component(msg));
            }
            playSound(player, "ENTITY_VILLAGER_NO", 1f, 1f);
            return false;
        }

        if (!item.sound().isBlank()) {
            playSound(player, item.sound(), item.soundVolume(), item.soundPitch());
        }

        for (String message : item.messages()) {
            if (message == null || message.isBlank()) continue;
            String formatted = applyPlaceholders(message, player, placeholders);
            player.sendMessage(TextUtil.component(formatted));
        }

        for (String rawCmd : item.commands()) {
            if (rawCmd == null || rawCmd.isBlank()) continue;
            
            // The prefix is matched on a lowercased copy, but the text is cut from the original
            // line, so the command keeps its case. For example, "[Console] /give %player% 1"
            // becomes "give Steve 1", dispatched as the console.
            String line = applyPlaceholders(rawCmd.trim(), player, placeholders);
            String lower = line.toLowerCase(Locale.ROOT);

            if (lower.startsWith("[player]")) {
                String cmd = line.substring("[player]".length()).trim();
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                player.performCommand(cmd);
            } else if (lower.startsWith("[console]")) {
                String cmd = line.substring("[console]".length()).trim();
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            } else if (lower.startsWith("[message]")) {
                String msg = line.substring("[message]".length()).trim();
                player.sendMessage(TextUtil.component(msg));
            } else if (lower.startsWith("[sound]")) {
                String snd = line.substring("[sound]".length()).trim();
                playSound(player, snd, 1f, 1f);
            } else {
                // A line with no known prefix runs as the player, with one leading slash stripped.
                if (line.startsWith("/")) {
                    player.performCommand(line.substring(1));
                } else {
                    player.performCommand(line);
                }
            }
        }

        return true;
    }

    public static void playSound(Player player, String soundName, float volume, float pitch) {
        if (player == null || soundName == null || soundName.isBlank()) {
            return;
        }

        try {
            // The name is tried first as an enum constant, so "entity_villager_no" becomes
            // ENTITY_VILLAGER_NO. Otherwise it is passed on as a lowercased string key, and any
            // failure there is swallowed.
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            try {
                player.playSound(player.getLocation(), soundName.trim().toLowerCase(Locale.ROOT), volume, pitch);
            } catch (Exception ex) {
                // Ignore invalid sound identifiers.
            }
        }
    }

    /**
     * Blank or null text yields "". The built-in player tokens are replaced first, so a custom
     * entry keyed "player" finds nothing left to replace. Custom keys are wrapped in percent
     * signs, and null values become empty.
     */
    private static String applyPlaceholders(String text, Player player, Map<String, String> placeholders) {
        if (text == null || text.isBlank()) return "";
        
        String result = text
            .replace("%player%", player.getName())
            .replace("%player_uuid%", player.getUniqueId().toString());

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                result = result.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
            }
        }

        return result;
    }
}
