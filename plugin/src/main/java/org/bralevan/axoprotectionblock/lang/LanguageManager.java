package org.bralevan.axoprotectionblock.lang;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.util.MessageSilencer;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messages and configured texts in the language of each reader.
 *
 * <p>The texts come from the {@code lang/} files read by {@link TranslationProvider}. A player
 * reads the language chosen with {@code /apb language}, else (with
 * {@code language.auto-detect-client}) the language of the game client, else the server's
 * {@code language.default}; the console reads the default. A key missing in that language is
 * taken from the default and then from {@code language.fallbacks}.</p>
 *
 * <p>Configured texts (menus, shop, region messages) may point into the language files with
 * {@code lang:<key>}; placeholders are written {@code %name%}, and {@code %prefix%} is the
 * {@code prefix} text of the reader's language.</p>
 */
public final class LanguageManager {
    private static final String LANG_PREFIX = "lang:";
    private static final String PREFIX_KEY = "prefix";
    private static final String DEFAULT_CLAIM_NAME_KEY = "region-default-name";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final TranslationProvider translations;
    private final File playerLanguagesFile;
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();

    public LanguageManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.translations = new TranslationProvider(plugin);
        this.playerLanguagesFile = new File(plugin.getDataFolder(), "player-languages.yml");
    }

    public void load() {
        translations.load();
        loadPlayerLanguages();
        plugin.getLogger().info("Idiomas cargados: " + String.join(", ", availableLanguages())
                + ". Idioma por defecto: " + defaultLocale() + ".");
    }

    public void reload() {
        translations.load();
        plugin.getLogger().info("Idiomas recargados: " + String.join(", ", availableLanguages()) + ".");
    }

    public List<String> availableLanguages() {
        return translations.locales().stream().sorted().toList();
    }

    /** The language the sender reads; null or the console read the server default. */
    public String resolveLocale(CommandSender sender) {
        if (sender instanceof Player player) {
            String chosen = playerLanguages.get(player.getUniqueId());
            if (chosen != null && translations.hasLocale(chosen)) {
                return translations.resolveLocale(chosen, fallbackLocales());
            }
            if (configManager.autoDetectClientLanguage()) {
                return translations.resolveLocale(player.getLocale(), fallbackLocales());
            }
        }
        return defaultLocale();
    }

    /** Sets the language the player reads; false when no language file has that name. */
    public boolean setPlayerLanguage(Player player, String language) {
        if (player == null || language == null || language.isBlank() || !translations.hasLocale(language)) {
            return false;
        }
        playerLanguages.put(player.getUniqueId(), translations.normalizeLocale(language));
        savePlayerLanguages();
        return true;
    }

    /** Forgets the player's choice: the player reads the client's or the default language again. */
    public void clearPlayerLanguage(Player player) {
        if (player == null || playerLanguages.remove(player.getUniqueId()) == null) {
            return;
        }
        savePlayerLanguages();
    }

    /** The message of the key, one component a line; none when the message is switched off. */
    public List<Component> components(CommandSender sender, String key, Map<String, String> placeholders) {
        String locale = resolveLocale(sender);
        Object value = translations.value(locale, key, fallbackLocales());
        if (value == null) {
            return List.of(TextUtil.component(key));
        }
        if (MessageSilencer.isDisabledValue(value)) {
            return List.of();
        }
        List<Component> components = new ArrayList<>();
        for (String line : lines(value)) {
            components.add(TextUtil.component(render(locale, line, placeholders)));
        }
        return components;
    }

    /** The text of the key as written in the language file (formatting codes kept). */
    public String rawString(CommandSender sender, String key) {
        return text(resolveLocale(sender), key);
    }

    public String rawString(String key) {
        return rawString(null, key);
    }

    /** The text of the key without formatting. */
    public String plain(CommandSender sender, String key) {
        String locale = resolveLocale(sender);
        return TextUtil.plain(render(locale, text(locale, key), Map.of()));
    }

    public String plain(String key) {
        return plain(null, key);
    }

    public String translateConfigString(CommandSender sender, String text, Map<String, String> placeholders) {
        return translateConfigStringForLocale(resolveLocale(sender), text, placeholders);
    }

    /** A configured text in the given language: {@code lang:<key>} replaced by its text, then placeholders. */
    public String translateConfigStringForLocale(String locale, String text, Map<String, String> placeholders) {
        if (text == null) {
            return "";
        }
        String key = langKey(text);
        String resolved = key == null ? text : text(locale, key);
        return render(locale, resolved, placeholders);
    }

    public List<String> translateConfigLines(CommandSender sender, List<String> lines, Map<String, String> placeholders) {
        return translateConfigLinesForLocale(resolveLocale(sender), lines, placeholders);
    }

    /** Configured lines in the given language: a {@code lang:<key>} line becomes all lines of its text. */
    public List<String> translateConfigLinesForLocale(String locale, List<String> lines, Map<String, String> placeholders) {
        List<String> result = new ArrayList<>();
        if (lines == null) {
            return result;
        }
        for (String line : lines) {
            if (line == null) {
                result.add("");
                continue;
            }
            String key = langKey(line);
            if (key == null) {
                result.add(render(locale, line, placeholders));
                continue;
            }
            Object value = translations.value(locale, key, fallbackLocales());
            if (value == null) {
                result.add(render(locale, key, placeholders));
                continue;
            }
            for (String translated : lines(value)) {
                result.add(render(locale, translated, placeholders));
            }
        }
        return result;
    }

    /** Name of a protection nobody has named, in the server's default language. */
    public String defaultClaimName(String ownerName) {
        String locale = defaultLocale();
        boolean hasOwner = ownerName != null && !ownerName.isBlank();
        Object value = translations.value(locale, DEFAULT_CLAIM_NAME_KEY, fallbackLocales());
        String template = value instanceof String text && !text.isBlank()
                ? text
                : hasOwner ? "Protección de %owner%" : "Protección";
        String name = TextUtil.plain(render(locale, template, Map.of("owner", hasOwner ? ownerName : "")));
        return name.trim();
    }

    private String defaultLocale() {
        return translations.resolveLocale(configManager.defaultLanguage(), configManager.fallbackLanguages());
    }

    // The default language first, then the configured fallbacks
    private List<String> fallbackLocales() {
        LinkedHashSet<String> locales = new LinkedHashSet<>();
        locales.add(configManager.defaultLanguage());
        locales.addAll(configManager.fallbackLanguages());
        return List.copyOf(locales);
    }

    private String text(String locale, String key) {
        Object value = translations.value(locale, key, fallbackLocales());
        if (value == null) {
            return key;
        }
        if (value instanceof List<?> list) {
            return list.isEmpty() ? "" : String.valueOf(list.getFirst());
        }
        return String.valueOf(value);
    }

    private List<String> lines(Object value) {
        List<String> lines = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object entry : list) {
                lines.add(entry == null ? "" : String.valueOf(entry));
            }
            return lines;
        }
        for (String line : String.valueOf(value).split("\n", -1)) {
            lines.add(line);
        }
        return lines;
    }

    private String render(String locale, String text, Map<String, String> placeholders) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String rendered = text;
        if (rendered.contains("%" + PREFIX_KEY + "%") && (placeholders == null || !placeholders.containsKey(PREFIX_KEY))) {
            rendered = rendered.replace("%" + PREFIX_KEY + "%", prefix(locale));
        }
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                rendered = rendered.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return rendered;
    }

    private String prefix(String locale) {
        Object value = translations.value(locale, PREFIX_KEY, fallbackLocales());
        return value instanceof String text ? text : "";
    }

    private static String langKey(String text) {
        String trimmed = text.trim();
        if (trimmed.length() <= LANG_PREFIX.length()
                || !trimmed.substring(0, LANG_PREFIX.length()).toLowerCase(Locale.ROOT).equals(LANG_PREFIX)) {
            return null;
        }
        return trimmed.substring(LANG_PREFIX.length()).trim();
    }

    private void loadPlayerLanguages() {
        playerLanguages.clear();
        if (!playerLanguagesFile.exists()) {
            return;
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(playerLanguagesFile);
        for (String key : configuration.getKeys(false)) {
            String language = configuration.getString(key);
            if (language == null || language.isBlank()) {
                continue;
            }
            try {
                playerLanguages.put(UUID.fromString(key), translations.normalizeLocale(language));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Jugador inválido en player-languages.yml: " + key);
            }
        }
    }

    private synchronized void savePlayerLanguages() {
        YamlConfiguration configuration = new YamlConfiguration();
        for (Map.Entry<UUID, String> entry : playerLanguages.entrySet()) {
            configuration.set(entry.getKey().toString(), entry.getValue());
        }
        File folder = playerLanguagesFile.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos del plugin.");
            return;
        }
        try {
            configuration.save(playerLanguagesFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar player-languages.yml: " + exception.getMessage());
        }
    }
}
