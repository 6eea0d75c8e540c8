/*
 * Routes plugin messages to command senders through the LanguageManager, which resolves each key
 * for the given sender and fills in placeholders. A keyed message can expand into several
 * components, and each one is sent as its own line. Raw config strings are translated directly
 * instead of looked up by key. They are checked with MessageSilencer both before and after
 * translation, so text found to be disabled is not sent. load and reload only delegate to the
 * language manager.
 */
package org.bralevan.axoprotectionblock.config;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.util.MessageSilencer;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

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

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /**
     * Sends every component the key resolves to, in order; an empty list sends nothing.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        for (Component component : components(sender, key, placeholders)) {
            TextUtil.send(sender, component);
        }
    }

    public void broadcast(String key) {
        broadcast(key, Map.of());
    }

    /**
     * Each online player gets a separate render, so per-sender language and placeholders apply to
     * that player, and the console receives one copy afterwards.
     */
    public void broadcast(String key, Map<String, String> placeholders) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            send(player, key, placeholders);
        }
        send(Bukkit.getConsoleSender(), key, placeholders);
    }

    public void sendRaw(CommandSender sender, String message, Map<String, String> placeholders) {
        String rendered = renderRaw(sender, message, placeholders);
        // The check runs on the translated result, so a message becomes silent even when only its
        // filled-in placeholders produce disabled text.
        if (MessageSilencer.isDisabledText(rendered)) {
            return;
        }
        TextUtil.send(sender, TextUtil.component(rendered));
    }

    public Component rawComponent(CommandSender sender, String message, Map<String, String> placeholders) {
        String rendered = renderRaw(sender, message, placeholders);
        // Returns an empty component instead of null, so callers can append the result without
        // checking.
        if (MessageSilencer.isDisabledText(rendered)) {
            return Component.empty();
        }
        return TextUtil.component(rendered);
    }

    public boolean isRawMessageDisabled(CommandSender sender, String message, Map<String, String> placeholders) {
        return MessageSilencer.isDisabledText(renderRaw(sender, message, placeholders));
    }

    public Component component(CommandSender sender, String key, Map<String, String> placeholders) {
        List<Component> components = components(sender, key, placeholders);
        // Keeps only the first line of a multi-line message; when the key yields nothing, it falls
        // back to an empty component.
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

    private String renderRaw(CommandSender sender, String message, Map<String, String> placeholders) {
        // Disabled input is never translated, so placeholder substitution is skipped for it.
        if (MessageSilencer.isDisabledText(message)) {
            return "";
        }
        return languageManager.translateConfigString(sender, message, placeholders);
    }
}
