/*
 * Merges a YAML file bundled in the plugin jar into a file on disk, adding only what the disk copy
 * lacks. update loads the bundled defaults as UTF-8 and loads the disk file, or starts an empty
 * config if the file does not exist. It then fills in the header, footer, missing keys, missing
 * sections and missing comments, and never overwrites a value that is already set. Each helper
 * returns whether it changed anything, and the file is written when it was absent or when any
 * helper reported a change.
 */
package org.bralevan.axoprotectionblock.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sincroniza ficheros YAML incorporados en el plugin con los del disco preservando cualquier valor existente.
 */
public final class YamlResourceUpdater {

    /**
     * Supplies the bundled resources through getResource and the logger used for every warning.
     */
    private final JavaPlugin plugin;

    /**
     * @param plugin instancia propietaria utilizada para acceder a `getResource` y `getLogger`.
     */
    public YamlResourceUpdater(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Actualiza un fichero YAML existente completando las claves faltantes a partir del recurso indicado.
     *
     * @param resourcePath ruta relativa al recurso empaquetado.
     * @param targetFile fichero destino que contiene preferencias del usuario.
     * @return configuración resultante tras la actualización.
     * @throws IllegalArgumentException cuando el recurso solicitado no existe.
     * @throws IllegalStateException cuando la lectura del recurso falla.
     */
    public YamlConfiguration update(String resourcePath, File targetFile) {
        YamlConfiguration defaults = loadDefaults(resourcePath);
        YamlConfiguration current = targetFile.exists()
                ? YamlConfiguration.loadConfiguration(targetFile)
                : new YamlConfiguration();

        // Comment handling is switched on for both configs so that save can write the header,
        // footer and key comments copied below.
        current.options().parseComments(true);
        defaults.options().parseComments(true);
        // Lookups on the returned config fall back to the bundled values for any key that is still
        // unset.
        current.setDefaults(defaults);

        boolean changed = copyHeaderAndFooter(defaults, current);
        // The |= operator does not short-circuit, so copyMissing still runs after the header or
        // footer has already changed.
        changed |= copyMissing(defaults, current);

        // A new file is written even when nothing was copied. A failed save is only logged, and
        // the merged config is still returned.
        if (!targetFile.exists() || changed) {
            ensureParentFolder(targetFile);
            try {
                current.save(targetFile);
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo guardar " + targetFile.getName() + ": " + exception.getMessage());
            }
        }
        return current;
    }

    private YamlConfiguration loadDefaults(String resourcePath) {
        // A missing resource throws IllegalArgumentException, while a read failure throws
        // IllegalStateException. Closing the reader through try-with-resources also closes the
        // underlying stream.
        InputStream resource = plugin.getResource(resourcePath);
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

    private boolean copyHeaderAndFooter(YamlConfiguration source, YamlConfiguration target) {
        boolean changed = false;
        List<String> sourceHeader = source.options().getHeader();
        // The header and footer are copied only when the disk copy has none, so a header the user
        // edited is kept.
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

    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;
        // Walks one level of keys and recurses into sections. For example, with defaults a.b=1 and
        // a.c=2 and a disk file holding a.b=5, a.b stays 5 and only a.c=2 is added.
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                if (target.isConfigurationSection(key)) {
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                } else if (!target.isSet(key)) {
                    // Creates an empty section, then the recursive call fills in all of its
                    // children.
                    target.createSection(key);
                    changed = true;
                    changed |= copyCommentsIfMissing(source, target, key);
                    changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                }
            } else {
                if (!target.isSet(key)) {
                    target.set(key, source.get(key));
                    changed = true;
                }
                // Comments are copied even when the value already existed.
                changed |= copyCommentsIfMissing(source, target, key);
            }
        }
        return changed;
    }

    private boolean copyCommentsIfMissing(ConfigurationSection source, ConfigurationSection target, String key) {
        boolean changed = false;
        // Block comments and inline comments are checked separately, and each is copied only when
        // the target has none for that key.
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

    private void ensureParentFolder(File targetFile) {
        File parent = targetFile.getParentFile();
        // A failed mkdirs is only logged, so the save that follows will fail and be logged in
        // turn.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
        }
    }
}
