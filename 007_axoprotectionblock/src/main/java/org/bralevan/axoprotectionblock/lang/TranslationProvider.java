/*
 * Loads per-locale YAML message tables from the plugin's lang folder and answers text lookups with
 * locale resolution and fallback. load() first refreshes the three bundled files through
 * YamlResourceUpdater and applies two small migrations, saving a file only when a migration
 * changed it. It then reads every .yml/.yaml file in the folder into an immutable map keyed by
 * normalized locale. value, string and list resolve the requested locale to a loaded key, try the
 * fallback candidates in order, and log each missing key once per locale, key and fallback
 * combination. The map reference is replaced as a whole on each load, so a lookup sees either the
 * old table set or the new one.
 */
package org.bralevan.axoprotectionblock.lang;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TranslationProvider {
    /**
     * Only these bundled files are refreshed and migrated on load; any other file placed in the
     * folder is loaded as-is.
     */
    private static final List<String> DEFAULT_LANGUAGE_FILES = List.of(
            "es_ES.yml",
            "en_US.yml",
            "ru_RU.yml"
    );

    private static final String MANAGE_INFO_NAME_PATH = "menu.manage.items.info.name";
    private static final String MANAGE_INFO_LORE_PATH = "menu.manage.items.info.lore";

    private final JavaPlugin plugin;
    private final YamlResourceUpdater resourceUpdater;
    private final File folder;
    /**
     * Keys of the form locale|key|fallback already logged by warnMissing; load clears it, so
     * warnings repeat once after each reload.
     */
    private final Set<String> warnedMissingTranslations = ConcurrentHashMap.newKeySet();
    /**
     * Empty until load runs; Map.copyOf gives no defined iteration order, so picks of the first
     * locale below are not tied to file order.
     */
    private volatile Map<String, YamlConfiguration> translations = Map.of();

    public TranslationProvider(JavaPlugin plugin) {
        this.plugin = plugin;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        this.folder = new File(plugin.getDataFolder(), "lang");
    }

    public void load() {
        ensureFolder();
        warnedMissingTranslations.clear();

        for (String fileName : DEFAULT_LANGUAGE_FILES) {
            File languageFile = new File(folder, fileName);
            YamlConfiguration configuration = resourceUpdater.update("lang/" + fileName, languageFile);
            // The compound |= always evaluates the right side, so the info-item migration runs
            // even when the first migration already reported a change.
            boolean changed = removeObsoleteUpdateVersionId(configuration);
            changed |= migrateManageInfoItem(configuration);
            if (changed) {
                saveLanguageFile(configuration, languageFile);
            }
        }

        Map<String, YamlConfiguration> loaded = new LinkedHashMap<>();
        // The extension test is case-insensitive; listFiles returns null when the folder is
        // missing or unreadable, for example after ensureFolder failed.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml")
                || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files == null) {
            files = new File[0];
        }

        for (File file : files) {
            String locale = fileNameWithoutExtension(file.getName());
            // Two files that normalize to the same locale, such as en_US.yml and en-us.yaml, share
            // a key, and the one listed later replaces the earlier.
            loaded.put(normalizeLocale(locale), YamlConfiguration.loadConfiguration(file));
        }

        this.translations = Map.copyOf(loaded);
    }

    public Set<String> locales() {
        return new LinkedHashSet<>(translations.keySet());
    }

    public boolean hasLocale(String locale) {
        return translations.containsKey(normalizeLocale(locale));
    }

    public String resolveLocale(String locale, String fallbackLocale) {
        return resolveLocale(locale, List.of(fallbackLocale));
    }

    /**
     * The order is a direct or language match for the request, then the first fallback that
     * resolves, then any loaded locale, and finally the normalized request itself, which may be
     * blank or not loaded. For example, "en-GB" becomes "en_GB"; if only en_US is loaded, the
     * language part "en" matches it and en_US is returned.
     */
    public String resolveLocale(String locale, List<String> fallbackLocales) {
        String normalized = normalizeLocale(locale);
        String directMatch = resolveDirectLocale(normalized);
        if (!directMatch.isBlank()) {
            return directMatch;
        }

        for (String fallbackLocale : fallbackLocaleCandidates(fallbackLocales)) {
            if (!fallbackLocale.isBlank()) {
                return fallbackLocale;
            }
        }

        // This branch is reached only when the request and every fallback fail; with nothing
        // loaded the normalized request comes back and later lookups in the map miss.
        return translations.keySet().stream().findFirst().orElse(normalized);
    }

    public Object value(String locale, String key, String fallbackLocale) {
        return value(locale, key, List.of(fallbackLocale));
    }

    /**
     * The resolved locale's table is checked first, then each fallback candidate except the
     * resolved one. A hit in a fallback logs a warning naming that fallback, and a complete miss
     * logs all candidates and returns null.
     */
    public Object value(String locale, String key, List<String> fallbackLocales) {
        String resolvedLocale = resolveLocale(locale, fallbackLocales);
        YamlConfiguration selected = translations.get(resolvedLocale);
        if (selected != null && selected.contains(key)) {
            return selected.get(key);
        }

        List<String> candidates = fallbackLocaleCandidates(fallbackLocales);
        for (String fallbackLocale : candidates) {
            if (fallbackLocale.equalsIgnoreCase(resolvedLocale)) {
                continue;
            }

            YamlConfiguration fallback = translations.get(fallbackLocale);
            if (fallback != null && fallback.contains(key)) {
                warnMissing(resolvedLocale, key, fallbackLocale);
                return fallback.get(key);
            }
        }

        warnMissing(resolvedLocale, key, candidates.isEmpty() ? "" : String.join(",", candidates));
        return null;
    }

    public String string(String locale, String key, String fallbackLocale) {
        return string(locale, key, List.of(fallbackLocale));
    }

    /**
     * A list value yields its first element. A missing key, a number or a section yields the key
     * itself; for example, a stored value of 5 returns the key text rather than "5".
     */
    public String string(String locale, String key, List<String> fallbackLocales) {
        Object value = value(locale, key, fallbackLocales);
        if (value instanceof String text) {
            return text;
        }
        if (value instanceof List<?> list && !list.isEmpty()) {
            return String.valueOf(list.getFirst());
        }
        return key;
    }

    public List<String> list(String locale, String key, String fallbackLocale) {
        return list(locale, key, List.of(fallbackLocale));
    }

    /**
     * Each element is converted with String.valueOf, so a null element becomes "null"; a single
     * string is wrapped, and anything else gives a one-element list holding the key.
     */
    public List<String> list(String locale, String key, List<String> fallbackLocales) {
        Object value = value(locale, key, fallbackLocales);
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>(list.size());
            for (Object entry : list) {
                lines.add(String.valueOf(entry));
            }
            return lines;
        }
        if (value instanceof String text) {
            return List.of(text);
        }
        return List.of(key);
    }

    /**
     * Unlike value, this tests only the exact normalized locale, with no language-prefix match and
     * no fallbacks.
     */
    public boolean contains(String locale, String key) {
        YamlConfiguration configuration = translations.get(normalizeLocale(locale));
        return configuration != null && configuration.contains(key);
    }

    /**
     * Expects an already normalized locale and returns "" for no match, which callers test with
     * isBlank.
     */
    private String resolveDirectLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }

        if (translations.containsKey(locale)) {
            return locale;
        }

        // Fall back to any loaded locale sharing the same language part
        String languageOnly = locale.contains("_") ? locale.substring(0, locale.indexOf('_')) : locale;
        // When several loaded locales share the language, such as es_ES and es_MX for "es_AR", the
        // one picked depends on map iteration order.
        String prefixMatch = translations.keySet().stream()
                .filter(key -> key.equalsIgnoreCase(languageOnly) || key.toLowerCase(Locale.ROOT).startsWith(languageOnly.toLowerCase(Locale.ROOT) + "_"))
                .findFirst()
                .orElse(null);

        return prefixMatch == null ? "" : prefixMatch;
    }

    /**
     * Each fallback is resolved the same way as the request, and duplicates collapse; for example,
     * ["en_GB", "en_US"] with only en_US loaded gives the single candidate en_US.
     */
    private List<String> fallbackLocaleCandidates(List<String> fallbackLocales) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (fallbackLocales != null) {
            for (String fallbackLocale : fallbackLocales) {
                String resolved = resolveDirectLocale(normalizeLocale(fallbackLocale));
                if (!resolved.isBlank()) {
                    candidates.add(resolved);
                }
            }
        }

        return List.copyOf(candidates);
    }

    /**
     * The fallback argument may be a comma-joined list; it is normalized before building the
     * dedupe key, so equal lists spelled differently warn only once.
     */
    private void warnMissing(String locale, String key, String fallbackLocale) {
        String normalizedLocale = normalizeLocale(locale);
        String fallbackLabel = normalizeFallbackLabel(fallbackLocale);
        String warningKey = normalizedLocale + "|" + key + "|" + fallbackLabel;
        if (!warnedMissingTranslations.add(warningKey)) {
            return;
        }

        plugin.getLogger().warning("Traduccion faltante '" + key + "' en " + normalizedLocale + ". Se usa fallback " + fallbackLabel + ".");
    }

    /**
     * Splits on commas, normalizes each entry and drops blanks; "(none)" is used when nothing
     * remains.
     */
    private String normalizeFallbackLabel(String fallbackLocale) {
        if (fallbackLocale == null || fallbackLocale.isBlank()) {
            return "(none)";
        }

        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String entry : fallbackLocale.split(",")) {
            String normalized = normalizeLocale(entry);
            if (!normalized.isBlank()) {
                values.add(normalized);
            }
        }

        return values.isEmpty() ? "(none)" : String.join(",", values);
    }

    private void ensureFolder() {
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta lang.");
        }
    }

    /**
     * Drops every line of update-available-console that uses the %latest_version_id% placeholder
     * and reports true only when at least one line was removed.
     */
    private boolean removeObsoleteUpdateVersionId(YamlConfiguration configuration) {
        List<String> lines = configuration.getStringList("update-available-console");
        if (lines.isEmpty()) {
            return false;
        }

        List<String> filtered = lines.stream()
                .filter(line -> !line.contains("%latest_version_id%"))
                .toList();

        if (filtered.size() == lines.size()) {
            return false;
        }

        configuration.set("update-available-console", filtered);
        return true;
    }

    // Replaces the info item only while it still looks like one of the bundled defaults
    private boolean migrateManageInfoItem(YamlConfiguration configuration) {
        // A lore with none of the recognized bundled placeholder patterns counts as customized, so
        // neither the lore nor the name is touched.
        if (!looksLikeBundledManageInfoLore(configuration.getStringList(MANAGE_INFO_LORE_PATH))) {
            return false;
        }

        // Without defaults attached there is nothing to migrate to.
        Configuration defaults = configuration.getDefaults();
        if (defaults == null) {
            return false;
        }

        boolean changed = false;

        List<String> defaultLore = defaults.getStringList(MANAGE_INFO_LORE_PATH);
        if (!defaultLore.isEmpty() && !configuration.getStringList(MANAGE_INFO_LORE_PATH).equals(defaultLore)) {
            configuration.set(MANAGE_INFO_LORE_PATH, defaultLore);
            changed = true;
        }

        String defaultName = defaults.getString(MANAGE_INFO_NAME_PATH, "");
        String currentName = configuration.getString(MANAGE_INFO_NAME_PATH, "");
        // The name is replaced only when it is one of the known bundled names, so a custom name
        // survives even when the lore was migrated.
        if (!defaultName.isBlank() && looksLikeBundledManageInfoName(currentName) && !currentName.equals(defaultName)) {
            configuration.set(MANAGE_INFO_NAME_PATH, defaultName);
            changed = true;
        }

        return changed;
    }

    /**
     * Two lore shapes are recognized: one using %full_id%, and one using %id%, %owners% and
     * %size_x% together.
     */
    private boolean looksLikeBundledManageInfoLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            return false;
        }

        boolean oldDefault = containsPlaceholder(lore, "full_id");
        boolean firstInfoRedesign = containsPlaceholder(lore, "id")
                && containsPlaceholder(lore, "owners")
                && containsPlaceholder(lore, "size_x");
        return oldDefault || firstInfoRedesign;
    }

    private boolean looksLikeBundledManageInfoName(String name) {
        // The match is exact and case-sensitive, including the & colour codes.
        return switch (name == null ? "" : name) {
            case "&b%region%",
                    "&b&lDATOS DE LA PROTECCIÓN",
                    "&b&lPROTECTION DETAILS",
                    "&b&lДАННЫЕ ЗАЩИТЫ" -> true;
            default -> false;
        };
    }

    private boolean containsPlaceholder(List<String> lines, String placeholder) {
        String token = "%" + placeholder + "%";
        return lines.stream().anyMatch(line -> line != null && line.contains(token));
    }

    /**
     * A failed save is logged and not thrown, so load continues with the remaining files.
     */
    private void saveLanguageFile(YamlConfiguration configuration, File file) {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar " + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * For example, "ru_RU.YAML" returns "ru_RU": the suffix test uses lower case, but the cut is
     * taken from the original name, so its case is kept.
     */
    private String fileNameWithoutExtension(String fileName) {
        String lowerFileName = fileName.toLowerCase(Locale.ROOT);
        if (lowerFileName.endsWith(".yaml")) {
            return fileName.substring(0, fileName.length() - 5);
        }
        if (lowerFileName.endsWith(".yml")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Trims the input, turns hyphens into underscores, lowercases the language and uppercases the
     * region, and drops any parts past the second. For example, " EN-us " becomes "en_US" and
     * "zh_hant_TW" becomes "zh_HANT"; null or blank input gives "".
     */
    public String normalizeLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }

        String normalized = locale.trim().replace('-', '_');
        String[] parts = normalized.split("_");
        if (parts.length >= 2) {
            return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
        }

        return normalized.toLowerCase(Locale.ROOT);
    }
}
