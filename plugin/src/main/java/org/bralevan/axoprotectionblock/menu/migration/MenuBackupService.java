package org.bralevan.axoprotectionblock.menu.migration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Servicio encargado de crear respaldos de seguridad (backups) antes de aplicar migraciones.
 * 
 * Garantiza:
 * - Copia segura de los archivos YAML en la carpeta 'backups/' antes de cualquier modificación.
 * - Ramificación limpia por menú (e.g. mainmenu_v1_to_v2_2026-05-10_14-30-00.yml).
 * - Limpieza automática (anti-spam): conserva los últimos 10 respaldos de cada menú.
 */
public final class MenuBackupService {

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final int MAX_BACKUPS_PER_MENU = 10;

    private final File backupFolder;
    private final Logger logger;

    public MenuBackupService(File menuFolder, Logger logger) {
        this.backupFolder = new File(menuFolder, "backups");
        this.logger = logger;
    }

    /**
     * Crea un respaldo físico de un archivo YAML en la carpeta de respaldos.
     *
     * @param sourceFile     El archivo YAML original.
     * @param fromVersion    Versión previa del esquema.
     * @param toVersion      Versión a la que se migrará.
     * @return El archivo de respaldo creado, o null si falló.
     */
    public File createBackupBeforeMigration(File sourceFile, int fromVersion, int toVersion) {
        // A missing or null source yields null before the backup folder is created, so no empty
        // 'backups/' folder appears.
        if (sourceFile == null || !sourceFile.exists()) {
            return null;
        }

        // Preparar carpeta de respaldos si no existe
        if (!backupFolder.exists()) {
            if (!backupFolder.mkdirs()) {
                if (logger != null) {
                    logger.warning("[AxoProtectionBlock - Menús] No se pudo crear la carpeta de respaldos: " + backupFolder.getAbsolutePath());
                }
                return null;
            }
        }

        String baseName = sourceFile.getName();
        // Only the exact lowercase ".yml" suffix is stripped. "mainmenu.yml" becomes the prefix
        // "mainmenu" that cleanOldBackups later matches on.
        if (baseName.endsWith(".yml")) {
            baseName = baseName.substring(0, baseName.length() - 4);
        }

        // The timestamp resolves to the second. Two backups of the same menu and versions within
        // one second share a name, and REPLACE_EXISTING keeps only the later copy.
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
        String backupFileName = String.format("%s_v%d_to_v%d_%s.yml", baseName, fromVersion, toVersion, timestamp);
        File backupFile = new File(backupFolder, backupFileName);

        try {
            // Cleanup runs only after this copy succeeds, so a failed copy never removes older
            // backups.
            Files.copy(sourceFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (logger != null) {
                logger.info("[AxoProtectionBlock - Menús] Respaldo automático creado para " + sourceFile.getName() + " -> " + backupFile.getName());
            }
            
            // Limpieza de respaldos antiguos para este menú
            cleanOldBackups(baseName);
            return backupFile;
        } catch (IOException e) {
            if (logger != null) {
                logger.warning("[AxoProtectionBlock - Menús] No se pudo crear el respaldo de " + sourceFile.getName() + ": " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Limpia de manera segura los respaldos antiguos de un menú, manteniendo únicamente los más recientes.
     *
     * @param baseName Nombre base del menú (sin extensión .yml).
     */
    private void cleanOldBackups(String baseName) {
        // If the folder cannot be listed, listFiles returns null and nothing is deleted.
        File[] matchingBackups = backupFolder.listFiles((dir, name) ->
                name.startsWith(baseName + "_") && name.endsWith(".yml"));

        if (matchingBackups == null || matchingBackups.length <= MAX_BACKUPS_PER_MENU) {
            return;
        }

        // Ordenar de más antiguo a más reciente según última modificación
        Arrays.sort(matchingBackups, Comparator.comparingLong(File::lastModified));

        int toDelete = matchingBackups.length - MAX_BACKUPS_PER_MENU;
        for (int i = 0; i < toDelete; i++) {
            try {
                // Failed deletions are not retried, so the folder can hold more than 10 matching
                // backups until a later cleanup.
                Files.deleteIfExists(matchingBackups[i].toPath());
            } catch (IOException ignored) {
                // Los fallos al borrar se ignoran
            }
        }
    }
}
