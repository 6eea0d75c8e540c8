package org.bralevan.axoprotectionblock.menu.migration;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Motor principal de migraciones de menús en AxoProtectionBlock.
 * 
 * Esta clase orquesta las migraciones:
 * - Compara la versión cargada con la 'schema-version' de la configuración por defecto.
 * - Rellena de forma limpia propiedades nuevas (keys faltantes) con sus valores por defecto.
 * - Mantiene cualquier configuración no reconocida o personalización manual.
 * - Solicita respaldo automático vía MenuBackupService antes de guardar la migración.
 */
public final class MenuMigrator {

    private final MenuBackupService backupService;
    private final Logger logger;

    public MenuMigrator(MenuBackupService backupService, Logger logger) {
        this.backupService = backupService;
        this.logger = logger;
    }

    /**
     * Procesa un menú de inicio/migración.
     *
     * @param targetFile    El archivo físico destinado dentro de la carpeta de menús.
     * @param defaults      La configuración por defecto con su schema-version actualizado.
     * @param menuId        Identificador del menú.
     * @return La configuración final, combinada y con prioridad para las configuraciones manuales.
     */
    public YamlConfiguration migrateOrGenerate(File targetFile, YamlConfiguration defaults, String menuId) {
        // A null target file never touches the disk. It returns defaults, or an empty
        // configuration when defaults are also null.
        if (targetFile == null || defaults == null) {
            return defaults != null ? defaults : new YamlConfiguration();
        }

        // 1. Archivo inexistente -> Se escribe directamente desde los valores por defecto
        if (!targetFile.exists()) {
            // Missing parent folders are created first, so save() can write into a menu folder
            // that does not exist yet.
            ensureParentFolder(targetFile);
            try {
                defaults.save(targetFile);
                if (logger != null) {
                    logger.info("[AxoProtectionBlock - Menús] Configuración inicial generada para " + targetFile.getName());
                }
            } catch (IOException e) {
                if (logger != null) {
                    logger.warning("[AxoProtectionBlock - Menús] No se pudo guardar " + targetFile.getName() + ": " + e.getMessage());
                }
            }
            // The same defaults object is returned whether or not the save worked, so the menu
            // still loads from memory.
            return defaults;
        }

        // 2. Archivo existente -> Leer configuración de usuario actual
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(targetFile);
        } catch (Exception e) {
            if (logger != null) {
                logger.severe("[AxoProtectionBlock - Menús] Error de sintaxis al leer " + targetFile.getName() + ": " + e.getMessage());
            }
            // Si hay error de sintaxis, se devuelve la configuración sin sobreescribir el archivo.
            return current;
        }

        // A file without 'schema-version' counts as version 1, as do defaults without it.
        int currentVersion = current.getInt("schema-version", 1);
        int targetVersion = defaults.getInt("schema-version", 1);

        // 3. Migración requerida
        if (currentVersion < targetVersion) {
            if (logger != null) {
                logger.info(String.format("[AxoProtectionBlock - Menús] Migración requerida para %s (v%d -> v%d).",
                        targetFile.getName(), currentVersion, targetVersion));
            }

            // Crear backup de seguridad automático antes del merge
            if (backupService != null) {
                // The backup runs before current.save(), so it holds the file's pre-migration
                // contents.
                backupService.createBackupBeforeMigration(targetFile, currentVersion, targetVersion);
            }

            // Combinar los valores nuevos sin pisar los existentes
            boolean modified = mergeMissingKeys(defaults, current);

            // Actualizar y guardar la versión migrada en el archivo permanente
            current.set("schema-version", targetVersion);
            modified = true;

            if (modified) {
                try {
                    current.save(targetFile);
                    if (logger != null) {
                        logger.info("[AxoProtectionBlock - Menús] Migración exitosa de " + targetFile.getName() + " manteniendo todas las personalizaciones intactas.");
                    }
                } catch (IOException e) {
                    if (logger != null) {
                        logger.warning("[AxoProtectionBlock - Menús] No se pudo guardar la migración de " + targetFile.getName() + ": " + e.getMessage());
                    }
                }
            }
        }

        return current;
    }

    /**
     * Fusiona recursivamente las claves de una sección 'source' (defaults) en una sección 'target' (usuario)
     * copiando únicamente las claves que no existen en el destino, para preservar cualquier llave personalizada manual.
     */
    private boolean mergeMissingKeys(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;

        // Only default keys are visited. Keys found only in the user file are never read or
        // removed, so custom entries survive.
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                ConfigurationSection sourceChild = source.getConfigurationSection(key);
                // This also applies when the user holds a plain value at a key that is a section
                // in the defaults. createSection replaces that value with the full default
                // section.
                if (!target.isConfigurationSection(key)) {
                    // El usuario no tiene esta sección, se copia completa desde los valores por defecto
                    ConfigurationSection targetChild = target.createSection(key);
                    copyAll(sourceChild, targetChild);
                    changed = true;
                } else {
                    // Existe en ambos, realizar el merge anidado recursivo
                    changed |= mergeMissingKeys(sourceChild, target.getConfigurationSection(key));
                }
            } else {
                // Si la llave no existe en la configuración del usuario actual -> Se añade con su valor por defecto nuevo
                if (!target.contains(key)) {
                    target.set(key, source.get(key));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Copia recursivamente todos los valores de una sección de origen a una de destino.
     */
    private void copyAll(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                // createSection replaces whatever the target held at this key before the subtree
                // is copied.
                ConfigurationSection targetChild = target.createSection(key);
                copyAll(source.getConfigurationSection(key), targetChild);
            } else {
                target.set(key, source.get(key));
            }
        }
    }

    private void ensureParentFolder(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
