/*
 * Runs the actions of a clicked menu item for one player. It checks the item's permission, then
 * plays its sound, sends its messages and runs its command lines, expanding placeholders in each
 * one. A click wrapped in runMenuClick gets a thread-local set of sounds already played, so each
 * identical sound plays only once during that click, even across nested calls. Outside
 * runMenuClick no set exists and every sound plays.
 */
package org.bralevan.axoprotectionblock.menu.model;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class MenuActionDispatcher {
    /**
     * Deduplication key. Record equality compares the player id, the trimmed lowercase name, the
     * volume and the pitch, so the same sound at another pitch still plays.
     */
    private record PlayedSound(UUID playerId, String name, float volume, float pitch) {
    }

    /**
     * Sounds already played during the current click on this thread. It is null outside
     * runMenuClick, which turns deduplication off.
     */
    private static final ThreadLocal<Set<PlayedSound>> CLICK_SOUNDS = new ThreadLocal<>();

    private MenuActionDispatcher() {
    }

    /**
     * A nested call reuses the outer set, so a click that triggers more actions still deduplicates
     * across all of them. Only the outermost call creates the set and clears it.
     */
    public static void runMenuClick(Runnable action) {
        if (CLICK_SOUNDS.get() != null) {
            action.run();
            return;
        }
        CLICK_SOUNDS.set(new HashSet<>());
        try {
            action.run();
        } finally {
            // Removing the set in finally means an action that throws can't leave a stale set
            // behind to silence sounds on later clicks on the same thread.
            CLICK_SOUNDS.remove();
        }
    }

    /**
     * Returns false when nothing ran: a null argument, a disabled item or a missing permission.
     * Otherwise it runs the sound, then the messages, then the commands, in that order, and
     * returns true.
     */
    public static boolean execute(Player player, MenuItemDefinition item, Map<String, String> placeholders) {
        if (player == null || item == null) {
            return false;
        }
        if (!item.enabled()) {
            return false;
        }
        // A blank permission means no check. On denial the optional message is sent and a refusal
        // sound plays, which also passes through deduplication.
        if (!item.permission().isBlank() && !player.hasPermission(item.permission())) {
            if (!item.permissionMessage().isBlank()) {
                String msg = applyPlaceholders(item.permissionMessage(), player, placeholders);
                TextUtil.send(player, TextUtil.component(msg));
            }
            playSound(player, "ENTITY_VILLAGER_NO", 1.0F, 1.0F);
            return false;
        }
        if (!item.sound().isBlank()) {
            playSound(player, item.sound(), item.soundVolume(), item.soundPitch());
        }
        for (String message : item.messages()) {
            if (message == null || message.isBlank()) continue;
            String formatted = applyPlaceholders(message, player, placeholders);
            TextUtil.send(player, TextUtil.component(formatted));
        }
        for (String rawCmd : item.commands()) {
            if (rawCmd == null || rawCmd.isBlank()) continue;
            String line = applyPlaceholders(rawCmd.trim(), player, placeholders);
            // Prefixes are matched case-insensitively, and each substring length equals its prefix
            // length.
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("[player]")) {
                // "[player]" is 8 characters, so "[Player] /spawn" becomes "spawn", run as the
                // player.
                String cmd = line.substring(8).trim();
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                player.performCommand(cmd);
            } else if (lower.startsWith("[console]")) {
                String cmd = line.substring(9).trim();
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                // Runs as the console sender, so the player's own permissions play no part.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            } else if (lower.startsWith("[message]")) {
                String msg = line.substring(9).trim();
                TextUtil.send(player, TextUtil.component(msg));
            } else if (lower.startsWith("[sound]")) {
                String snd = line.substring(7).trim();
                playSound(player, snd, 1.0F, 1.0F);
            } else {
                // A line with no known prefix runs as a player command, with a leading slash
                // removed.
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
        Set<PlayedSound> played = CLICK_SOUNDS.get();
        String normalized = soundName.trim().toLowerCase(Locale.ROOT);
        // The slot is claimed before the name is resolved, so a name that fails to play still
        // blocks later repeats within the click.
        if (played != null && !played.add(new PlayedSound(player.getUniqueId(), normalized, volume, pitch))) {
            return;
        }
        // A name containing ':' or '.' is treated as a namespaced key such as
        // "minecraft:block.note_block.pling" and passed on as a string.
        if (normalized.contains(":") || normalized.contains(".")) {
            try {
                player.playSound(player.getLocation(), normalized, volume, pitch);
            } catch (Exception ignored) {
                // Versión/servidor no soporta ese sonido.
            }
            return;
        }
        try {
            // Otherwise the name is tried as an enum constant, e.g. "entity_villager_no" becomes
            // ENTITY_VILLAGER_NO. An unknown constant falls back to playing it as a string.
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            try {
                player.playSound(player.getLocation(), soundName.trim().toLowerCase(Locale.ROOT), volume, pitch);
            } catch (Exception alsoIgnored) {
                // Versión/servidor no soporta ese sonido.
            }
        }
    }

    /**
     * Replaces %player% and %player_uuid% first, then each %key% from the map in its iteration
     * order. A null map value becomes an empty string, and blank text returns "".
     */
    private static String applyPlaceholders(String text, Player player, Map<String, String> placeholders) {
        if (text == null || text.isBlank()) {
            return "";
        }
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
