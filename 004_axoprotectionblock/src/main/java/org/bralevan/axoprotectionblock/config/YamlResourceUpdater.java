/*
 * Merges a bundled default YAML into a file the admin edits, without overwriting values the admin
 * set. The private update pass loads the target file. If its YAML is invalid and a backup
 * succeeds, it starts from an empty configuration. It then turns explicit empty or null message
 * values into empty strings so they survive, and prunes defaults for listed sections whose
 * children the admin removed. Next it copies the header, footer, missing keys and missing comments
 * from the defaults, with an optional Migration run before the key copy. The file is written only
 * when it did not exist or something changed, and the merged configuration is returned.
 */
package org.bralevan.axoprotectionblock.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Actualiza YAMLs sin destruir la personalización del admin.
 */
public final class YamlResourceUpdater {
    /**
     * Maps a resource path to a stream. A null result means the resource is absent, which
     * loadDefaults turns into an exception.
     */
    private final Function<String, InputStream> resourceLoader;
    private final Logger logger;

    public YamlResourceUpdater(JavaPlugin plugin) {
        this(plugin::getResource, plugin.getLogger());
    }

    /**
     * Null arguments are replaced with a loader that always returns null and a logger named after
     * this class, so neither field is ever null.
     */
    YamlResourceUpdater(Function<String, InputStream> resourceLoader, Logger logger) {
        this.resourceLoader = resourceLoader == null ? ignored -> null : resourceLoader;
        this.logger = logger == null ? Logger.getLogger(YamlResourceUpdater.class.getName()) : logger;
    }

    /**
     * The resource path is also passed on as the resource identity, which isMessagePath uses to
     * decide which explicit nulls count as silencers.
     */
    public YamlConfiguration update(String resourcePath, File targetFile) {
        YamlConfiguration defaults = loadDefaults(resourcePath);
        return update(resourcePath, defaults, targetFile, resourcePath, null, Set.of());
    }

    public YamlConfiguration update(YamlConfiguration defaults,
                                    File targetFile,
                                    String displayPath,
                                    Migration migration) {
        return update(defaults, targetFile, displayPath, migration, Set.of());
    }

    /**
     * With no resource path, isMessagePath returns false for every key, so explicit nulls in the
     * file are not kept as silencers. preserveRemovedChildren lists section paths whose default
     * children are re-added only if the file still has them.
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

    private YamlConfiguration update(String resourcePath, YamlConfiguration defaults,
                                     File targetFile, String displayPath, Migration migration,
                                     Set<String> preserveRemovedChildren) {
        LoadResult loadResult = loadCurrent(targetFile);
        YamlConfiguration current = loadResult.configuration();
        // The || short-circuits, so after an invalid file is recovered, changed is already true
        // and the silencer scan is skipped. The scan must run before setDefaults below, because
        // once defaults are attached, current.get would fall back to the default value and hide
        // the file's null.
        boolean changed = loadResult.recoveredInvalidFile()
                || preserveExplicitMessageSilencers(resourcePath, targetFile, defaults, current);

        // Pruning is skipped for a new or recovered file, because an empty current configuration
        // would strip every listed section out of the defaults and the regenerated file would lack
        // them.
        if (targetFile.exists() && !loadResult.recoveredInvalidFile()) {
            // Las claves hijas que el admin quitó de estas secciones se eliminan también
            // de los defaults para que no se vuelvan a añadir.
            preserveRemovedChildren(defaults, current, preserveRemovedChildren);
        }

        // Comment parsing is enabled on both configurations so that the header, footer and per-key
        // comments are available to copy.
        current.options().parseComments(true);
        defaults.options().parseComments(true);
        current.setDefaults(defaults);

        // The |= operator never short-circuits, so each step runs. The migration sees the attached
        // defaults and runs before copyMissing, so values it moves or renames are in place before
        // the missing keys are filled.
        changed |= copyHeaderAndFooter(defaults, current);
        if (migration != null) {
            changed |= migration.apply(defaults, current);
        }
        changed |= copyMissing(defaults, current);

        // An existing file that needed no change is not rewritten.
        if (!targetFile.exists() || changed) {
            saveUpdated(current, targetFile, displayPath, loadResult.backupCreated());
        }

        return current;
    }

    public boolean saveUpdated(YamlConfiguration configuration, File targetFile, String displayPath) {
        return saveUpdated(configuration, targetFile, displayPath, false);
    }

    /**
     * backupCreated is true when loadCurrent already made an invalid-file backup, so no second
     * copy is taken. If a backup of an existing file fails, the save is abandoned and false is
     * returned, and the file on disk is left untouched.
     */
    private boolean saveUpdated(YamlConfiguration configuration, File targetFile, String displayPath,
                                boolean backupCreated) {
        ensureParentFolder(targetFile);

        if (targetFile.exists() && !backupCreated && !backup(targetFile, false)) {
            logger.warning("Se canceló la actualización de " + label(displayPath, targetFile)
                    + " porque no se pudo crear su respaldo.");
            return false;
        }

        try {
            configuration.save(targetFile);
            if (targetFile.exists()) {
                logger.info("Archivo actualizado: " + label(displayPath, targetFile));
            }
            return true;
        } catch (IOException exception) {
            logger.warning("No se pudo guardar " + label(displayPath, targetFile) + ": " + exception.getMessage());
            return false;
        }
    }

    public boolean backup(File targetFile) {
        return backup(targetFile, false);
    }

    /**
     * A missing file gives an empty configuration. A parse error with a successful timestamped
     * backup gives a fresh empty configuration flagged as recovered and backed up. If that backup
     * fails, the file is not flagged as recovered. A read error is logged, and the configuration
     * object used for the attempt is returned unflagged.
     */
    private LoadResult loadCurrent(File targetFile) {
        if (!targetFile.exists()) {
            return new LoadResult(new YamlConfiguration(), false, false);
        }

        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(targetFile);
            return new LoadResult(current, false, false);
        } catch (InvalidConfigurationException exception) {
            boolean backedUp = backup(targetFile, true);
            logger.warning("YAML inválido en " + targetFile.getName()
                    + ". Se regenerará con valores seguros"
                    + (backedUp ? " y el original quedó respaldado." : ", pero no se pudo crear el respaldo."));
            return backedUp
                    ? new LoadResult(new YamlConfiguration(), true, true)
                    : new LoadResult(current, false, false);
        } catch (IOException exception) {
            logger.warning("No se pudo leer " + targetFile.getName() + ": " + exception.getMessage());
            return new LoadResult(current, false, false);
        }
    }

    /**
     * Returns true when there is nothing to back up. An invalid file gets a timestamped copy, such
     * as config.yml.invalid-<millis>.bak, so each broken version is kept. A regular backup is
     * config.yml.bak, and if one already exists it counts as success and is not overwritten, so
     * the earliest copy remains.
     */
    private boolean backup(File targetFile, boolean invalidFile) {
        if (targetFile == null || !targetFile.exists()) {
            return true;
        }
        String suffix = invalidFile
                ? ".invalid-" + System.currentTimeMillis() + ".bak"
                : ".bak";
        File backupFile = new File(targetFile.getParentFile(), targetFile.getName() + suffix);
        if (!invalidFile && backupFile.exists()) {
            return true;
        }
        try {
            Files.copy(targetFile.toPath(), backupFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException exception) {
            logger.warning("No se pudo respaldar " + targetFile.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    private String label(String displayPath, File targetFile) {
        return displayPath == null || displayPath.isBlank() ? targetFile.getName() : displayPath;
    }

    @FunctionalInterface
    public interface Migration {
        boolean apply(YamlConfiguration defaults, YamlConfiguration current);
    }

    /**
     * recoveredInvalidFile marks a discarded, unparseable file. backupCreated tells saveUpdated
     * that a backup already exists.
     */
    private record LoadResult(
            YamlConfiguration configuration,
            boolean recoveredInvalidFile,
            boolean backupCreated
    ) {
    }

    // SnakeYAML reads an empty, `~` or `null` message value as a real `null`;
    // before the generic updater fills missing keys with defaults, convert that
    // explicit marker to an empty string so only this message is silenced.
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
        // A stack of enclosing mapping keys with their indentation, rebuilt line by line to form
        // dotted paths without a full YAML parse.
        List<YamlLevel> parents = new ArrayList<>();
        for (String line : lines) {
            String content = stripYamlComment(line);
            if (content.isBlank()) {
                continue;
            }
            int indent = leadingSpaces(content);
            String trimmed = content.trim();
            // List items are skipped, so values inside sequences are never treated as silencers.
            if (trimmed.startsWith("-")) {
                continue;
            }
            int colon = mappingColon(trimmed);
            // colon < 1 drops lines with no mapping colon as well as lines that begin with one,
            // which would have an empty key.
            if (colon < 1) {
                continue;
            }
            // Pops every level at the same or a deeper indent. For example, after "a:" at indent 0
            // and "b:" at indent 2, a key at indent 2 pops "b" and becomes a child of "a".
            while (!parents.isEmpty() && parents.getLast().indent() >= indent) {
                parents.removeLast();
            }

            String key = unquoteYamlKey(trimmed.substring(0, colon).trim());
            if (key.isBlank()) {
                continue;
            }
            String path = yamlPath(parents, key);
            String rawValue = trimmed.substring(colon + 1).trim();

            // A section in either configuration becomes a parent. Checking the defaults too means
            // an empty section header in the file, such as "messages:" with nothing below it, is
            // not mistaken for a silenced message.
            if (defaults.isConfigurationSection(path) || current.isConfigurationSection(path)) {
                parents.add(new YamlLevel(indent, key));
                continue;
            }
            // current.get(path) == null confirms that the loaded file really holds null there. The
            // empty string then counts as set, so copyMissing leaves it alone.
            if (isMessagePath(resourcePath, path) && isExplicitYamlNull(rawValue) && current.get(path) == null) {
                current.set(path, "");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Every key in a resource under lang/ counts. In config.yml, only keys shaped like
     * region-features.messages.<name>.text count, for example region-features.messages.enter.text.
     * Backslashes are normalized and case is lowered, so LANG\es.yml also matches.
     */
    private boolean isMessagePath(String resourcePath, String path) {
        String normalizedResource = resourcePath == null ? "" : resourcePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalizedResource.startsWith("lang/")) {
            return true;
        }
        return normalizedResource.equals("config.yml")
                && path.startsWith("region-features.messages.")
                && path.endsWith(".text");
    }

    private boolean isExplicitYamlNull(String rawValue) {
        // An empty raw value covers a bare "key:" line with nothing after the colon.
        return rawValue.isEmpty() || rawValue.equals("~") || rawValue.equalsIgnoreCase("null");
    }

    /**
     * A # starts a comment only outside quotes and at the line start or after whitespace, so
     * "color: '#fff'" and "a#b" keep their text. A double quote preceded by a backslash does not
     * toggle the quoted state.
     */
    private String stripYamlComment(String line) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == '"' && !singleQuoted
                    && (index == 0 || line.charAt(index - 1) != '\\')) {
                doubleQuoted = !doubleQuoted;
            } else if (character == '#' && !singleQuoted && !doubleQuoted
                    && (index == 0 || Character.isWhitespace(line.charAt(index - 1)))) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    /**
     * Uses the same quote tracking. A colon counts only when followed by whitespace or the end of
     * the line, so "time: 12:30" splits at index 4, and "a:b" is not a mapping.
     */
    private int mappingColon(String line) {
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == '"' && !singleQuoted
                    && (index == 0 || line.charAt(index - 1) != '\\')) {
                doubleQuoted = !doubleQuoted;
            } else if (character == ':' && !singleQuoted && !doubleQuoted
                    && (index + 1 == line.length() || Character.isWhitespace(line.charAt(index + 1)))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Counts only space characters, so tabs do not add to the indent.
     */
    private int leadingSpaces(String line) {
        int spaces = 0;
        while (spaces < line.length() && line.charAt(spaces) == ' ') {
            spaces++;
        }
        return spaces;
    }

    /**
     * Removes only a matching pair of outer quotes. Escapes inside the key are left as they are.
     */
    private String unquoteYamlKey(String key) {
        if (key.length() >= 2
                && ((key.startsWith("\"") && key.endsWith("\""))
                || (key.startsWith("'") && key.endsWith("'")))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    /**
     * Joins the parent keys and the key with dots. For example, parents a and b with key c give
     * "a.b.c".
     */
    private String yamlPath(List<YamlLevel> parents, String key) {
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

    private record YamlLevel(int indent, String key) {
    }

    /**
     * A missing resource raises IllegalArgumentException and a read failure raises
     * IllegalStateException. Comments are parsed so copyCommentsIfMissing can find them.
     */
    private YamlConfiguration loadDefaults(String resourcePath) {
        InputStream resource = resourceLoader.apply(resourcePath);
        if (resource == null) {
            throw new IllegalArgumentException("No existe el recurso " + resourcePath + " dentro del plugin.");
        }

        try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            defaults.options().parseComments(true);
            return defaults;
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo leer el recurso " + resourcePath, exception);
        }
    }

    /**
     * The header and footer are each copied only when the target has none, so a header the admin
     * wrote is kept.
     */
    private boolean copyHeaderAndFooter(YamlConfiguration source, YamlConfiguration target) {
        boolean changed = false;

        List<String> sourceHeader = source.options().getHeader();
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
     * Each listed section found in the defaults is pruned to match the file. For example, if the
     * defaults have a.x and a.y but the file has only a.x, then a.y is removed from the defaults
     * so copyMissing will not restore it.
     */
    private void preserveRemovedChildren(YamlConfiguration defaults,
                                         YamlConfiguration current,
                                         Set<String> sectionPaths) {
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
            if (currentSection == null) {
                // The file has no such section: drop the whole section from the defaults too.
                defaults.set(sectionPath, null);
                continue;
            }

            Set<String> configuredChildren = currentSection.getKeys(false);
            // Iterates over a copy, because setting a child to null changes the section's key set.
            for (String defaultChild : new ArrayList<>(defaultSection.getKeys(false))) {
                if (!configuredChildren.contains(defaultChild)) {
                    // Remove only this defaults value. The rest of the section
                    // remains applicable for a partial hierarchical opt-out.
                    defaultSection.set(defaultChild, null);
                }
            }
        }
    }

    /**
     * Walks the defaults recursively. Missing scalars are copied, sections are created and filled,
     * and values already set in the target are never overwritten.
     */
    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;

        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                if (target.isConfigurationSection(key)) {
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                } else {
                    // A non-section value in the file where the defaults have a section is left as
                    // it is, along with everything under that key.
                    if (target.isSet(key)) {
                        continue;
                    }
                    target.createSection(key);
                    changed = true;
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                }
                continue;
            }

            if (!target.isSet(key)) {
                target.set(key, source.get(key));
                changed = true;
            }
            changed |= copyCommentsIfMissing(source, target, key);
        }

        return changed;
    }

    /**
     * Block comments and inline comments are handled separately, and each is copied only when the
     * target has none for that key.
     */
    private boolean copyCommentsIfMissing(ConfigurationSection source, ConfigurationSection target, String key) {
        boolean changed = false;

        List<String> sourceComments = source.getComments(key);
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

    /**
     * A failed mkdirs is only logged. The save that follows then reports its own failure.
     */
    private void ensureParentFolder(File targetFile) {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
        }
    }
}
