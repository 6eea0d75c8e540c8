/*
 * Keeps an operator's YAML file in step with the plugin's bundled defaults without undoing the
 * operator's own edits. An update reads the current file and then loads the bundled snapshot saved
 * in a sibling .defaults folder on the last run. With that snapshot it does a three-way merge;
 * without one it only fills in keys that are not set. It then runs an optional migration, writes
 * the result through a temporary file after a backup, and finally records the new bundled
 * snapshot. An unreadable file is never overwritten unless a backup of it was made first.
 */
package org.bralevan.axoprotectionblock.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sincroniza archivos YAML del plugin sin destruir los cambios del operador.
 *
 * <p>Cada actualización guarda una copia del YAML empaquetado en la carpeta
 * {@code .defaults}. Ante una ausencia de esa referencia, se completan las
 * claves faltantes.</p>
 */
public final class YamlResourceUpdater {

    /**
     * Maps a resource path to a stream, or to null when the resource does not exist; only the
     * resource-path update overloads use it.
     */
    private final Function<String, InputStream> resourceLoader;
    private final Logger logger;

    public YamlResourceUpdater(JavaPlugin plugin) {
        this(plugin::getResource, plugin.getLogger());
    }

    YamlResourceUpdater(Function<String, InputStream> resourceLoader, Logger logger) {
        // A null loader becomes one that always returns null, so resource-based updates then fail
        // in loadDefaults with IllegalArgumentException instead of a NullPointerException.
        this.resourceLoader = resourceLoader == null ? ignored -> null : resourceLoader;
        this.logger = logger == null ? Logger.getLogger(YamlResourceUpdater.class.getName()) : logger;
    }

    public YamlConfiguration update(String resourcePath, File targetFile) {
        return update(resourcePath, targetFile, null);
    }

    /**
     * The resource path also serves as the log label and decides which keys count as message paths
     * for preserveExplicitMessageSilencers.
     */
    public YamlConfiguration update(String resourcePath, File targetFile, Migration migration) {
        YamlConfiguration defaults = loadDefaults(resourcePath);
        return update(resourcePath, defaults, targetFile, resourcePath, migration, Set.of());
    }

    public YamlConfiguration update(YamlConfiguration defaults, File targetFile, String displayPath, Migration migration) {
        return update(defaults, targetFile, displayPath, migration, Set.of());
    }

    /**
     * These overloads pass a null resource path, so isMessagePath sees an empty name and explicit
     * null messages are never turned into empty strings for them.
     */
    public YamlConfiguration update(YamlConfiguration defaults,
                                    File targetFile,
                                    String displayPath,
                                    Migration migration,
                                    Set<String> preserveRemovedChildren) {
        if (defaults == null) {
            throw new IllegalArgumentException("La configuración por defecto no puede ser null.");
        }
        return update(null, defaults, targetFile, displayPath, migration, preserveRemovedChildren);
    }

    private YamlConfiguration update(String resourcePath,
                                      YamlConfiguration defaults,
                                      File targetFile,
                                      String displayPath,
                                      Migration migration,
                                      Set<String> preserveRemovedChildren) {
        LoadResult loadResult = loadCurrent(targetFile);
        YamlConfiguration current = loadResult.configuration();
        // A read error, or an invalid file that could not be backed up, stops here without writing
        // anything, so the operator's file stays untouched on disk.
        if (!loadResult.safeToUpdate()) {
            return current;
        }
        // The snapshot lives next to the target, for example plugins/X/.defaults/config.yml for
        // plugins/X/config.yml.
        File baselineFile = new File(new File(targetFile.getAbsoluteFile().getParentFile(), ".defaults"), targetFile.getName());
        YamlConfiguration previousDefaults = loadBaseline(baselineFile);
        // Serialized before preserveRemovedChildren and the migration can change the defaults, so
        // the stored snapshot is always the full bundled content.
        String bundledDefaults = defaults.saveToString();

        // After a recovery the configuration is already empty and must be written, so the silencer
        // scan is skipped through short-circuiting.
        boolean changed = loadResult.recoveredInvalidFile()
                || preserveExplicitMessageSilencers(resourcePath, targetFile, defaults, current);
        // The merge runs before setDefaults, and it checks keys with contains(key, true), which
        // ignores attached defaults either way.
        if (previousDefaults != null && !loadResult.recoveredInvalidFile()) {
            changed |= mergeChanges(previousDefaults, defaults, current);
        } else if (targetFile.exists() && !loadResult.recoveredInvalidFile()) {
            // First run against an existing file with no snapshot: this strips default children
            // the operator removed from the chosen sections so that copyMissing does not add them
            // back.
            preserveRemovedChildren(defaults, current, preserveRemovedChildren);
        }
        current.options().parseComments(true);
        defaults.options().parseComments(true);
        current.setDefaults(defaults);
        // Only fills a header or footer that is empty and never replaces the operator's own.
        changed |= copyHeaderAndFooter(defaults, current);
        if (migration != null) {
            // Runs after the merge and before copyMissing; copyMissing only fills keys that are
            // not set, so values set here are kept.
            changed |= migration.apply(defaults, current);
        }
        // With a usable snapshot the merge has already added new default keys, so missing keys are
        // filled only on a first run, for a new file or after a recovery; keys the operator
        // deleted therefore stay deleted.
        if (previousDefaults == null || !targetFile.exists() || loadResult.recoveredInvalidFile()) {
            changed |= copyMissing(defaults, current);
        }

        boolean saved = true;
        // A file that does not exist is always written, even when nothing changed, so a fresh
        // install gets a full file.
        if (!targetFile.exists() || changed) {
            saved = saveUpdated(current, targetFile, displayPath, loadResult.backupCreated());
        }
        // The snapshot only moves forward once the file matches it; if the save failed, the next
        // run merges against the old snapshot again.
        if (saved) {
            saveBaseline(baselineFile, bundledDefaults);
        }
        return current;
    }

    public boolean saveUpdated(YamlConfiguration configuration, File targetFile, String displayPath) {
        return saveUpdated(configuration, targetFile, displayPath, false);
    }

    private boolean saveUpdated(YamlConfiguration configuration, File targetFile, String displayPath, boolean backupCreated) {
        ensureParentFolder(targetFile);
        // A backup is skipped only when loadCurrent already made a timestamped copy of an invalid
        // file; if the backup fails, the write is cancelled so no content is lost.
        if (targetFile.exists() && !backupCreated && !backup(targetFile, false)) {
            logger.warning("Se canceló la actualización de " + label(displayPath, targetFile)
                    + " porque no se pudo crear su respaldo.");
            return false;
        }
        Path temporary = null;
        try {
            // The temporary file is in the same folder as the target, so the move below is a
            // rename within one file system.
            temporary = Files.createTempFile(
                    targetFile.getAbsoluteFile().getParentFile().toPath(),
                    targetFile.getName(),
                    ".tmp"
            );
            configuration.save(temporary.toFile());
            // An atomic replace means readers see either the old file or the whole new one; where
            // the file system cannot do that, a plain replace is used instead.
            try {
                Files.move(temporary, targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (targetFile.exists()) {
                logger.info("Archivo actualizado: " + label(displayPath, targetFile));
            }
            return true;
        } catch (IOException exception) {
            logger.warning("No se pudo guardar " + label(displayPath, targetFile) + ": " + exception.getMessage());
            return false;
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it removes the partial file. Errors while deleting are ignored so they
            // cannot hide the result.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Always writes the plain name.bak copy, replacing any earlier one.
     */
    public boolean backup(File targetFile) {
        return backup(targetFile, false);
    }

    /**
     * The three flags are recovered, backup made and safe to update; a missing file counts as a
     * safe, empty configuration.
     */
    private LoadResult loadCurrent(File targetFile) {
        if (!targetFile.exists()) {
            return new LoadResult(new YamlConfiguration(), false, false, true);
        }
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(targetFile);
            return new LoadResult(current, false, false, true);
        } catch (InvalidConfigurationException exception) {
            // The timestamped name keeps every invalid version, unlike the single .bak that normal
            // saves overwrite.
            boolean backedUp = backup(targetFile, true);
            logger.warning("YAML inválido en " + targetFile.getName()
                    + ". Se regenerará con valores seguros"
                    + (backedUp ? " y el original quedó respaldado." : ", pero no se pudo crear el respaldo."));
            // After a successful backup the broken content is dropped for an empty configuration;
            // without a backup the unsafe flag makes update return without touching the file.
            return backedUp
                    ? new LoadResult(new YamlConfiguration(), true, true, true)
                    : new LoadResult(current, false, false, false);
        } catch (IOException exception) {
            logger.warning("No se pudo leer " + targetFile.getName() + ": " + exception.getMessage());
            return new LoadResult(current, false, false, false);
        }
    }

    /**
     * A null or missing file counts as backed up, because there is nothing to lose. Example names:
     * config.yml.bak, or config.yml.invalid-1700000000000.bak for an invalid file.
     */
    private boolean backup(File targetFile, boolean invalidFile) {
        if (targetFile == null || !targetFile.exists()) {
            return true;
        }
        String suffix = invalidFile
                ? ".invalid-" + System.currentTimeMillis() + ".bak"
                : ".bak";
        File backupFile = new File(targetFile.getAbsoluteFile().getParentFile(), targetFile.getName() + suffix);
        try {
            Files.copy(targetFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            logger.warning("No se pudo respaldar " + targetFile.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns null for a missing or unreadable snapshot, which makes update act as on a first run
     * and only fill missing keys.
     */
    private YamlConfiguration loadBaseline(File file) {
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration baseline = new YamlConfiguration();
        try {
            baseline.load(file);
            return baseline;
        } catch (IOException | InvalidConfigurationException exception) {
            logger.warning("No se pudo leer la referencia de " + file.getName()
                    + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Failures are only logged; the next run then falls back to the behaviour for a missing or
     * older snapshot.
     */
    private void saveBaseline(File file, String content) {
        try {
            ensureParentFolder(file);
            // Writing is skipped when the stored text already matches, so an unchanged plugin does
            // not rewrite the snapshot on every run.
            if (file.isFile() && Files.readString(file.toPath(), StandardCharsets.UTF_8).equals(content)) {
                return;
            }
            Path temporary = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
            try {
                Files.writeString(temporary, content, StandardCharsets.UTF_8);
                Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException exception) {
            logger.warning("No se pudo guardar la referencia de " + file.getName()
                    + ": " + exception.getMessage());
        }
    }

    /**
     * Aplica la diferencia entre los valores empaquetados anteriores y los
     * nuevos. Las claves que el operador no modificó se actualizan o eliminan;
     * las que modificó se conservan, y las secciones se recorren por dentro.
     */
    private boolean mergeChanges(ConfigurationSection previous,
                                 ConfigurationSection next,
                                 ConfigurationSection current) {
        boolean changed = false;
        // Iterates the old and new bundled keys in order; keys only the operator added are never
        // visited, so they are always kept.
        Set<String> keys = new LinkedHashSet<>(previous.getKeys(false));
        keys.addAll(next.getKeys(false));
        for (String key : keys) {
            boolean hadPrevious = previous.contains(key, true);
            boolean hasNext = next.contains(key, true);
            boolean hasCurrent = current.contains(key, true);
            // A key new in the bundle is added only if the operator does not already have a value
            // there.
            if (!hadPrevious) {
                if (hasNext && !hasCurrent) {
                    copyValue(next, current, key);
                    changed = true;
                }
                continue;
            }
            // The key was shipped before but the operator deleted it, so it stays deleted even if
            // the bundle still has it.
            if (!hasCurrent) {
                continue;
            }
            // Untouched by the operator: follow the bundle. Example: old default 5, new 10,
            // current 5 gives 10; if the bundle drops the key, it is removed.
            if (sameValue(previous, current, key)) {
                if (!hasNext) {
                    current.set(key, null);
                    changed = true;
                } else if (!sameValue(next, current, key)) {
                    copyValue(next, current, key);
                    changed = true;
                }
                continue;
            }
            // The operator changed the value. Only when all three sides are sections is the merge
            // repeated inside; otherwise the operator's value wins. Example: old 5, new 10,
            // current 7 stays 7.
            if (hasNext && previous.isConfigurationSection(key)
                    && next.isConfigurationSection(key) && current.isConfigurationSection(key)) {
                changed |= mergeChanges(
                        previous.getConfigurationSection(key),
                        next.getConfigurationSection(key),
                        current.getConfigurationSection(key)
                );
            }
        }
        return changed;
    }

    private boolean sameValue(ConfigurationSection left, ConfigurationSection right, String key) {
        // Scalars and lists are compared with equals; two sections are compared through their
        // nested value maps.
        if (!left.isConfigurationSection(key) && !right.isConfigurationSection(key)) {
            return Objects.equals(left.get(key), right.get(key));
        }
        if (left.isConfigurationSection(key) && right.isConfigurationSection(key)) {
            return sectionValues(left.getConfigurationSection(key))
                    .equals(sectionValues(right.getConfigurationSection(key)));
        }
        // A section on one side and a scalar on the other never match.
        return false;
    }

    private Map<String, Object> sectionValues(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            // Nested sections become nested maps, so two sections are equal only if their keys,
            // values and key order all match.
            values.put(key, section.isConfigurationSection(key)
                    ? sectionValues(section.getConfigurationSection(key))
                    : section.get(key));
        }
        return values;
    }

    private void copyValue(ConfigurationSection source, ConfigurationSection target, String key) {
        // Clearing first drops stale children when a section replaces a scalar or a scalar
        // replaces a section.
        target.set(key, null);
        if (source.isConfigurationSection(key)) {
            ConfigurationSection child = target.createSection(key);
            ConfigurationSection sourceChild = source.getConfigurationSection(key);
            for (String nestedKey : sourceChild.getKeys(false)) {
                copyValue(sourceChild, child, nestedKey);
            }
        } else {
            target.set(key, source.get(key));
        }
        // Comments travel with each copied key, including nested ones through the recursive calls.
        target.setComments(key, source.getComments(key));
        target.setInlineComments(key, source.getInlineComments(key));
    }

    /**
     * Falls back to the file name when no display path is given or it is blank.
     */
    private String label(String displayPath, File targetFile) {
        return displayPath == null || displayPath.isBlank() ? targetFile.getName() : displayPath;
    }

    /**
     * Runs caller-specific changes on the loaded file; it must return true when it changed current
     * so the result is saved.
     */
    @FunctionalInterface
    public interface Migration {
        boolean apply(YamlConfiguration defaults, YamlConfiguration current);
    }

    /**
     * safeToUpdate false means the file could not be read or its invalid content was not backed
     * up.
     */
    private record LoadResult(YamlConfiguration configuration,
                              boolean recoveredInvalidFile,
                              boolean backupCreated,
                              boolean safeToUpdate) {
    }

    /**
     * Bukkit drops keys whose value is null, so a message the operator silenced with "key:" or
     * "key: ~" would look unset and copyMissing would bring the default text back. This scans the
     * raw lines and stores those keys as empty strings instead.
     */
    private boolean preserveExplicitMessageSilencers(String resourcePath,
                                                     File targetFile,
                                                     YamlConfiguration defaults,
                                                     YamlConfiguration current) {
        if (!targetFile.exists()) {
            return false;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(targetFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.warning("No se pudo revisar silencios explícitos en " + targetFile.getName()
                    + ": " + exception.getMessage());
            return false;
        }

        boolean changed = false;
        // Stack of enclosing keys with their indents, used to build dotted paths from the
        // indentation.
        List<YamlLevel> parents = new ArrayList<>();
        for (String line : lines) {
            String content = stripYamlComment(line);
            if (content.isBlank()) {
                continue;
            }
            int indent = leadingSpaces(content);
            String trimmed = content.trim();
            // List items are skipped; they have no key of their own.
            if (trimmed.startsWith("-")) {
                continue;
            }
            int colon = mappingColon(trimmed);
            // Skips lines with no mapping colon and lines whose colon is the first character,
            // which have no key.
            if (colon < 1) {
                continue;
            }
            // Pops every level at the same or a deeper indent. Example: after "a:" at 0 and "  b:"
            // at 2, a line "  c: ~" at 2 pops b and gives the path a.c.
            while (!parents.isEmpty() && parents.getLast().indent() >= indent) {
                parents.removeLast();
            }
            String key = unquoteYamlKey(trimmed.substring(0, colon).trim());
            if (key.isBlank()) {
                continue;
            }
            String path = yamlPath(parents, key);
            String rawValue = trimmed.substring(colon + 1).trim();
            // Only keys that are sections in the bundled defaults become parents of the lines
            // below them.
            if (defaults.isConfigurationSection(path)) {
                parents.add(new YamlLevel(indent, key));
                continue;
            }
            // A key is changed only if it is a message path, has an explicit null value and has no
            // value in the loaded file.
            if (isMessagePath(resourcePath, path) && isExplicitYamlNull(rawValue) && !current.isSet(path)) {
                current.set(path, "");
                changed = true;
            }
        }
        return changed;
    }

    private boolean isMessagePath(String resourcePath, String path) {
        // Any key in a resource under lang/ counts; in config.yml only keys of the form
        // region-features.messages.<...>.text count.
        String normalizedResource = resourcePath == null ? "" : resourcePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalizedResource.startsWith("lang/")) {
            return true;
        }
        return normalizedResource.equals("config.yml")
                && path.startsWith("region-features.messages.")
                && path.endsWith(".text");
    }

    private boolean isExplicitYamlNull(String rawValue) {
        // An empty value, "~" or "null" in any case counts as an explicit null.
        return rawValue.isEmpty() || rawValue.equals("~") || rawValue.equalsIgnoreCase("null");
    }

    private String stripYamlComment(String line) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        // Quote state is tracked so that a # inside quotes is not taken as a comment; a double
        // quote after a backslash does not toggle it.
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == '"' && !singleQuoted && (index == 0 || line.charAt(index - 1) != '\\')) {
                doubleQuoted = !doubleQuoted;
            } else if (character == '#' && !singleQuoted && !doubleQuoted
                    && (index == 0 || Character.isWhitespace(line.charAt(index - 1)))) {
                // A # starts a comment only at the start of the line or after whitespace, so
                // "color: '#fff'" and "a#b" stay whole.
                return line.substring(0, index);
            }
        }
        return line;
    }

    private int mappingColon(String line) {
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == '"' && !singleQuoted && (index == 0 || line.charAt(index - 1) != '\\')) {
                doubleQuoted = !doubleQuoted;
            } else if (character == ':' && !singleQuoted && !doubleQuoted
                    && (index + 1 == line.length() || Character.isWhitespace(line.charAt(index + 1)))) {
                // A colon counts only when followed by whitespace or the end of the line, so in
                // "time: 10:30" it is found at index 4.
                return index;
            }
        }
        return -1;
    }

    private int leadingSpaces(String line) {
        int spaces = 0;
        // Counts spaces only; tabs are not treated as indentation.
        while (spaces < line.length() && line.charAt(spaces) == ' ') {
            spaces++;
        }
        return spaces;
    }

    private String unquoteYamlKey(String key) {
        // Strips one matching pair of single or double quotes; escape sequences inside are left as
        // they are.
        if (key.length() >= 2
                && ((key.startsWith("\"") && key.endsWith("\""))
                || (key.startsWith("'") && key.endsWith("'")))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    private String yamlPath(List<YamlLevel> parents, String key) {
        // Joins parent keys and the key with dots, for example [a, b] and c give a.b.c.
        StringBuilder path = new StringBuilder();
        for (YamlLevel parent : parents) {
            if (!path.isEmpty()) {
                path.append('.');
            }
            path.append(parent.key());
        }
        if (!path.isEmpty()) {
            path.append('.');
        }
        return path.append(key).toString();
    }

    /**
     * A key that opened a section, with the indent at which it appeared.
     */
    private record YamlLevel(int indent, String key) {
    }

    private YamlConfiguration loadDefaults(String resourcePath) {
        // A missing resource is a caller error, so it throws instead of producing an empty
        // configuration.
        InputStream resource = resourceLoader.apply(resourcePath);
        if (resource == null) {
            throw new IllegalArgumentException("No existe el recurso " + resourcePath + " dentro del plugin.");
        }

        // Closing the reader also closes the resource stream.
        try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            defaults.options().parseComments(true);
            return defaults;
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo leer el recurso " + resourcePath, exception);
        }
    }

    private boolean copyHeaderAndFooter(YamlConfiguration source, YamlConfiguration target) {
        boolean changed = false;
        List<String> sourceHeader = source.options().getHeader();
        // Copied only when the target has none, so an operator's own header is kept.
        if (target.options().getHeader().isEmpty() && !sourceHeader.isEmpty()) {
            target.options().setHeader(sourceHeader);
            changed = true;
        }
        List<String> sourceFooter = source.options().getFooter();
        if (target.options().getFooter().isEmpty() && !sourceFooter.isEmpty()) {
            target.options().setFooter(sourceFooter);
            changed = true;
        }
        return changed;
    }

    /**
     * Quita de los valores por defecto los hijos que el operador eliminó de las
     * secciones indicadas, para que no se vuelvan a completar.
     */
    private void preserveRemovedChildren(YamlConfiguration defaults,
                                         YamlConfiguration current,
                                         Set<String> sectionPaths) {
        // Removing keys from the defaults affects both copyMissing and the defaults attached to
        // current afterwards.
        if (sectionPaths == null || sectionPaths.isEmpty()) {
            return;
        }
        for (String sectionPath : sectionPaths) {
            if (sectionPath == null || sectionPath.isBlank()) {
                continue;
            }
            ConfigurationSection defaultSection = defaults.getConfigurationSection(sectionPath);
            if (defaultSection == null) {
                continue;
            }
            ConfigurationSection currentSection = current.getConfigurationSection(sectionPath);
            // The operator removed the whole section, so the whole section is removed from the
            // defaults.
            if (currentSection == null) {
                defaults.set(sectionPath, null);
                continue;
            }
            Set<String> configuredChildren = currentSection.getKeys(false);
            // Iterates over a copy because removing children changes the section's key set.
            for (String defaultChild : new ArrayList<>(defaultSection.getKeys(false))) {
                if (!configuredChildren.contains(defaultChild)) {
                    defaultSection.set(defaultChild, null);
                }
            }
        }
    }

    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;
        // Walks the defaults recursively and adds only missing values; existing values are never
        // replaced.
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                if (target.isConfigurationSection(key)) {
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(
                            source.getConfigurationSection(key),
                            target.getConfigurationSection(key)
                    );
                } else if (!target.isSet(key)) {
                    // Reached when the target has no value at that key; if the target holds a
                    // scalar where the defaults have a section, the branch above leaves it alone.
                    target.createSection(key);
                    changed = true;
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(
                            source.getConfigurationSection(key),
                            target.getConfigurationSection(key)
                    );
                }
                continue;
            }

            // Only unset keys receive the default; comments are still added for keys the operator
            // already set.
            if (!target.isSet(key)) {
                target.set(key, source.get(key));
                changed = true;
            }
            changed |= copyCommentsIfMissing(source, target, key);
        }
        return changed;
    }

    private boolean copyCommentsIfMissing(ConfigurationSection source,
                                          ConfigurationSection target,
                                          String key) {
        boolean changed = false;
        List<String> sourceComments = source.getComments(key);
        // Block and inline comments are each copied only when the target has none of that kind.
        if (target.getComments(key).isEmpty() && !sourceComments.isEmpty()) {
            target.setComments(key, sourceComments);
            changed = true;
        }
        List<String> sourceInlineComments = source.getInlineComments(key);
        if (target.getInlineComments(key).isEmpty() && !sourceInlineComments.isEmpty()) {
            target.setInlineComments(key, sourceInlineComments);
            changed = true;
        }
        return changed;
    }

    private void ensureParentFolder(File targetFile) {
        File parent = targetFile.getParentFile();
        // Failure is only logged; the later temporary file creation then fails and reports its own
        // IOException.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
        }
    }
}
