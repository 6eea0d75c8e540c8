/*
 * Loads per-locale message files from the plugin's lang folder and answers text and line-list
 * lookups by locale, with fallback through other locales. load() first refreshes each bundled
 * language file through YamlResourceUpdater with a chain of migrations and strips obsolete menu
 * sections from custom files. It then reads every .yml/.yaml file into a map keyed by normalized
 * locale and publishes that map in one assignment. string() and list() go through value(), which
 * resolves the requested locale, then tries fallbacks in order and logs each gap once. Until
 * load() has run the map is empty, so every lookup returns the key itself.
 */
package org.bralevan.axoprotectionblock.lang;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TranslationProvider {
    /**
     * Files kept in step with the jar resources on each load; any other file in the folder is
     * treated as custom and only cleaned.
     */
    private static final List<String> DEFAULT_LANGUAGE_FILES = List.of("es_ES.yml", "en_US.yml", "ru_RU.yml");
    // Former default labels of the damage flags, replaced by the current defaults when still unchanged
    private static final Map<String, List<String>> LEGACY_DAMAGE_LABELS = Map.of(
            "PLAYER_DAMAGE", List.of("Daño de jugadores a entidades", "Player damage to entities", "Урон игроков по сущностям"),
            "ENTITY_DAMAGE", List.of("Daño de entidades no mob", "Non-mob entity damage", "Урон не-моб сущностей"),
            "MOB_DAMAGE", List.of("Daño de mobs", "Mob damage", "Урон мобов"));

    private final JavaPlugin plugin;
    private final YamlResourceUpdater resourceUpdater;
    private final File folder;
    /**
     * Holds "locale|key|fallback" strings already logged; add() on a concurrent set serves as the
     * check-and-insert, so each gap is warned once until load() clears it.
     */
    private final Set<String> warnedMissingTranslations = ConcurrentHashMap.newKeySet();

    /**
     * Replaced wholesale by load() with an immutable copy; volatile so readers see either the old
     * or the new map, never a partly filled one.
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
            // The migration results are joined with non-short-circuit |, so every step runs even
            // after an earlier one reports a change; the combined flag is true if any step changed
            // the file.
            resourceUpdater.update("lang/" + fileName, languageFile, (defaults, current) -> removeObsoleteUpdateVersionId(current)
                    | removeObsoleteMenuTranslations(current)
                    | migrateDamageFlagLabels(defaults, current)
                    | migrateWebImportCommand(defaults, current));
        }
        // Custom files only get the menu cleanup and are written back only when something was
        // removed.
        File[] languageFiles = folder.listFiles((file, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml")
                || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (languageFiles != null) {
            for (File languageFile : languageFiles) {
                if (!DEFAULT_LANGUAGE_FILES.contains(languageFile.getName())) {
                    YamlConfiguration customLanguage = YamlConfiguration.loadConfiguration(languageFile);
                    if (removeObsoleteMenuTranslations(customLanguage)) {
                        resourceUpdater.saveUpdated(customLanguage, languageFile, "lang/" + languageFile.getName());
                    }
                }
            }
        }
        Map<String, YamlConfiguration> loaded = new LinkedHashMap<>();
        // Listed again so files written by the update step are included; listFiles returns null if
        // the folder is missing or unreadable, which leaves the map empty.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml")
                || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {
            String locale = fileNameWithoutExtension(file.getName());
            // Two files that normalize to the same key, such as en_US.yml and en_us.yaml, collide
            // and the one listed later wins.
            loaded.put(normalizeLocale(locale), YamlConfiguration.loadConfiguration(file));
        }
        translations = Map.copyOf(loaded);
    }

    public Set<String> locales() {
        // Map.copyOf gives no defined iteration order, so this order, and every findFirst over the
        // keys, is whatever the map yields.
        return new LinkedHashSet<>(translations.keySet());
    }

    public boolean hasLocale(String locale) {
        return translations.containsKey(normalizeLocale(locale));
    }

    public String resolveLocale(String locale, String fallbackLocale) {
        return resolveLocale(locale, List.of(fallbackLocale));
    }

    /**
     * Order of choice: exact or same-language match of the requested locale, then the first
     * fallback that resolves, then any loaded locale, finally the normalized input even if not
     * loaded. Example: "en-GB" with en_US and es_ES loaded normalizes to en_GB, has no exact key,
     * and matches en_US by language.
     */
    public String resolveLocale(String locale, List<String> fallbackLocales) {
        String normalized = normalizeLocale(locale);
        String directMatch = resolveDirectLocale(normalized);
        if (!directMatch.isBlank()) return directMatch;
        for (String fallbackLocale : fallbackLocaleCandidates(fallbackLocales)) {
            if (!fallbackLocale.isBlank()) return fallbackLocale;
        }
        return translations.keySet().stream().findFirst().orElse(normalized);
    }

    public Object value(String locale, String key, String fallbackLocale) {
        return value(locale, key, List.of(fallbackLocale));
    }

    public Object value(String locale, String key, List<String> fallbackLocales) {
        String resolvedLocale = resolveLocale(locale, fallbackLocales);
        YamlConfiguration selected = translations.get(resolvedLocale);
        if (selected != null && selected.contains(key)) {
            return selected.get(key);
        }
        List<String> candidates = fallbackLocaleCandidates(fallbackLocales);
        for (String fallbackLocale : candidates) {
            // The resolved locale was already checked above, so it is not tried again as a
            // fallback.
            if (fallbackLocale.equalsIgnoreCase(resolvedLocale)) continue;
            YamlConfiguration fallback = translations.get(fallbackLocale);
            if (fallback != null && fallback.contains(key)) {
                warnMissing(resolvedLocale, key, fallbackLocale);
                return fallback.get(key);
            }
        }
        // With no hit the warning names all candidates, or "(none)", and null is returned, which
        // string() and list() turn into the key.
        warnMissing(resolvedLocale, key, candidates.isEmpty() ? "" : String.join(",", candidates));
        return null;
    }

    public String string(String locale, String key, String fallbackLocale) {
        return string(locale, key, List.of(fallbackLocale));
    }

    public String string(String locale, String key, List<String> fallbackLocales) {
        Object value = value(locale, key, fallbackLocales);
        if (value instanceof String text) return text;
        // A list yields its first entry as text; an empty list or any other type gives back the
        // key, so a missing message shows the raw key.
        if (value instanceof List<?> list && !list.isEmpty()) return String.valueOf(list.getFirst());
        return key;
    }

    public List<String> list(String locale, String key, String fallbackLocale) {
        return list(locale, key, List.of(fallbackLocale));
    }

    public List<String> list(String locale, String key, List<String> fallbackLocales) {
        Object value = value(locale, key, fallbackLocales);
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>(list.size());
            for (Object entry : list) {
                // String.valueOf turns numbers into text and null entries into "null".
                lines.add(String.valueOf(entry));
            }
            return lines;
        }
        if (value instanceof String text) return List.of(text);
        return List.of(key);
    }

    public boolean contains(String locale, String key) {
        // Unlike value(), only the exact normalized locale counts here: no language match and no
        // fallback.
        YamlConfiguration configuration = translations.get(normalizeLocale(locale));
        return configuration != null && configuration.contains(key);
    }

    private String resolveDirectLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }
        if (translations.containsKey(locale)) {
            return locale;
        }
        // Example: "pt_BR" not loaded gives languageOnly "pt", which matches a key "pt" or any
        // "pt_..." key, compared without case.
        String languageOnly = locale.contains("_") ? locale.substring(0, locale.indexOf('_')) : locale;
        String prefixMatch = translations.keySet().stream()
                .filter(key -> key.equalsIgnoreCase(languageOnly) || key.toLowerCase(Locale.ROOT).startsWith(languageOnly.toLowerCase(Locale.ROOT) + "_"))
                .findFirst()
                .orElse(null);
        return prefixMatch == null ? "" : prefixMatch;
    }

    private List<String> fallbackLocaleCandidates(List<String> fallbackLocales) {
        // Keeps caller order and drops fallbacks that resolve to the same locale, e.g. "en_GB" and
        // "en_US" both become en_US once.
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

    private void warnMissing(String locale, String key, String fallbackLocale) {
        String normalizedLocale = normalizeLocale(locale);
        String fallbackLabel = normalizeFallbackLabel(fallbackLocale);
        String warningKey = normalizedLocale + "|" + key + "|" + fallbackLabel;
        if (!warnedMissingTranslations.add(warningKey)) {
            return;
        }
        plugin.getLogger().warning("Traduccion faltante '" + key + "' en " + normalizedLocale + ". Se usa fallback " + fallbackLabel + ".");
    }

    private String normalizeFallbackLabel(String fallbackLocale) {
        if (fallbackLocale == null || fallbackLocale.isBlank()) {
            return "(none)";
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // The label may be the comma-joined candidate list from value(); each part is normalized
        // again and duplicates dropped.
        for (String entry : fallbackLocale.split(",")) {
            String normalized = normalizeLocale(entry);
            if (!normalized.isBlank()) {
                values.add(normalized);
            }
        }
        return values.isEmpty() ? "(none)" : String.join(",", values);
    }

    private void ensureFolder() {
        // A failed mkdirs is only logged; the later listFiles calls then return null, which load()
        // handles.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta lang.");
        }
    }

    private boolean removeObsoleteUpdateVersionId(YamlConfiguration configuration) {
        List<String> lines = configuration.getStringList("update-available-console");
        // getStringList gives an empty list when the path is missing or not a list, so such files
        // are left unchanged.
        if (lines.isEmpty()) return false;
        List<String> filtered = lines.stream()
                .filter(line -> !line.contains("%latest_version_id%"))
                .toList();
        // Equal size means no line held the placeholder, so the file is not reported as changed.
        if (filtered.size() == lines.size()) return false;
        configuration.set("update-available-console", filtered);
        return true;
    }

    private boolean migrateDamageFlagLabels(YamlConfiguration defaults, YamlConfiguration current) {
        boolean changed = false;
        for (Map.Entry<String, List<String>> entry : LEGACY_DAMAGE_LABELS.entrySet()) {
            String path = "flag-label." + entry.getKey();
            // The "" default keeps a missing label from matching; only labels still exactly equal
            // to a former default are replaced, so edited labels stay.
            if (entry.getValue().contains(current.getString(path, ""))) {
                current.set(path, defaults.getString(path));
                changed = true;
            }
        }
        return changed;
    }

    // Replaces the message still holding the older "/apb get" form of the current default
    private boolean migrateWebImportCommand(YamlConfiguration defaults, YamlConfiguration current) {
        String key = "web-import-success";
        // Rebuilds the older text from the current default by swapping its first "/apb give <...>"
        // for "/apb get"; e.g. "Run /apb give <player>" becomes "Run /apb get", and only a file
        // holding exactly that older text is updated. A missing default gives "" and stops the
        // migration.
        String previous = defaults.getString(key, "").replaceFirst("/apb give <[^>]+>", "/apb get");
        if (previous.isEmpty() || !previous.equals(current.getString(key))) return false;
        current.set(key, defaults.getString(key));
        return true;
    }

    private boolean removeObsoleteMenuTranslations(YamlConfiguration configuration) {
        boolean changed = false;
        for (String path : List.of("menu", "shop.menu", "shop.refund", "creator.menu", "recipe.menu", "recipe.status", "recipe.type")) {
            if (configuration.contains(path)) {
                configuration.set(path, null);
                changed = true;
            }
        }
        // Runs after the child removals so a parent emptied by them is dropped too, while a parent
        // with other keys is kept.
        for (String parent : List.of("shop", "creator", "recipe")) {
            if (configuration.isConfigurationSection(parent)
                    && configuration.getConfigurationSection(parent).getKeys(false).isEmpty()) {
                configuration.set(parent, null);
                changed = true;
            }
        }
        return changed;
    }

    private String fileNameWithoutExtension(String fileName) {
        String lowerFileName = fileName.toLowerCase(Locale.ROOT);
        if (lowerFileName.endsWith(".yaml")) {
            // Cuts by suffix length (5 or 4) from the original name, so the base name keeps its
            // case for normalizeLocale.
            return fileName.substring(0, fileName.length() - 5);
        }
        if (lowerFileName.endsWith(".yml")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Dash becomes underscore, language lower-cased and region upper-cased; parts beyond two are
     * dropped. Examples: " en-us " gives "en_US", "EN" gives "en", "zh_hant_tw" gives "zh_HANT".
     */
    public String normalizeLocale(String locale) {
        if (locale == null || locale.isBlank()) return "";
        String normalized = locale.trim().replace('-', '_');
        String[] parts = normalized.split("_");
        if (parts.length >= 2) {
            return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }
}
