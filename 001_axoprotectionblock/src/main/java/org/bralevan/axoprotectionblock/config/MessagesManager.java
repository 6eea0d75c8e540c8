package org.bralevan.axoprotectionblock.config;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Facade over the LanguageManager for sending messages.
 */
public final class MessagesManager {
    private final JavaPlugin plugin;
    private final LanguageManager languageManager;

    public MessagesManager(JavaPlugin plugin, LanguageManager languageManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
    }

    public void load() {
        languageManager.load();
    }

    public void reload() {
        languageManager.reload();
    }

    /**
     * Plain lookup with no placeholders; the key's text goes through the sender-aware path.
     */
    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        for (Component component : components(sender, key, placeholders)) {
            sender.sendMessage(component);
        }
    }

    /**
     * Sends a message from the configuration directly, without looking it up by key.
     * The text is translated in the sender's context; disabled texts are not sent.
     *
     * @param sender sender that will receive the message
     * @param message message string from the configuration
     * @param placeholders custom message placeholders
     */
    public void sendRaw(CommandSender sender, String message, Map<String, String> placeholders) {
        // Disabled texts are dropped here rather than sent as an empty line; a null message is not
        // treated as disabled and goes on to translation.
        if (isDisabledMessageText(message)) {
            return;
        }
        sender.sendMessage(rawComponent(sender, message, placeholders));
    }

    public void broadcast(String key, Map<String, String> placeholders) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            send(player, key, placeholders);
        }
        // The console also gets a copy, and every recipient, console included, gets the key
        // resolved for its own sender.
        send(Bukkit.getConsoleSender(), key, placeholders);
    }

    /**
     * Converts a custom configuration message into a Component.
     *
     * @param sender sender that will receive the message
     * @param message message string from the configuration
     * @param placeholders custom message placeholders
     * @return parsed component, or an empty one if the text is disabled
     */
    public Component rawComponent(CommandSender sender, String message, Map<String, String> placeholders) {
        if (isDisabledMessageText(message)) {
            return Component.empty();
        }
        return TextUtil.component(languageManager.translateConfigString(sender, message, placeholders));
    }

    public Component component(CommandSender sender, String key, Map<String, String> placeholders) {
        List<Component> components = components(sender, key, placeholders);
        // Only the first line of a multi-line message is returned and the rest are dropped; an
        // unknown or empty key gives an empty component rather than null.
        return components.isEmpty() ? Component.empty() : components.getFirst();
    }

    public List<Component> components(CommandSender sender, String key, Map<String, String> placeholders) {
        return languageManager.components(sender, key, placeholders);
    }

    public String rawString(CommandSender sender, String key) {
        return languageManager.rawString(sender, key);
    }

    public String rawString(String key) {
        return languageManager.rawString(key);
    }

    public String plain(CommandSender sender, String key) {
        return languageManager.plain(sender, key);
    }

    public String plain(String key) {
        return languageManager.plain(key);
    }

    public LanguageManager languageManager() {
        return languageManager;
    }

    /**
     * Matching ignores case and surrounding spaces, so "  OFF " or a blank string counts as
     * disabled, but null does not.
     */
    private boolean isDisabledMessageText(String text) {
        if (text == null) {
            return false;
        }

        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "", "none", "null", "false", "off", "disable", "disabled" -> true;
            default -> false;
        };
    }
}
