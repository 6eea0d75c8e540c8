package org.bralevan.axoprotectionblock.cleanup;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Ajustes de la limpieza de protecciones de jugadores inactivos (seccion "cleanup" del config).
 */
public record CleanupConfig(
        boolean enabled,
        int inactiveDays,
        boolean automaticEnabled,
        boolean checkMembersActivity,
        boolean deleteIfOwnerInactiveOnly,
        boolean unknownPlayerInactive,
        boolean savePreviewFile,
        String previewFolder
) {

    private static final String DEFAULT_PREVIEW_FOLDER = "cleanup-previews";

    public CleanupConfig {
        inactiveDays = Math.max(1, inactiveDays);
        previewFolder = previewFolder == null || previewFolder.isBlank() ? DEFAULT_PREVIEW_FOLDER : previewFolder.trim();
    }

    public static CleanupConfig from(FileConfiguration config) {
        return new CleanupConfig(
                config.getBoolean("cleanup.enabled", false),
                config.getInt("cleanup.inactive-days", 30),
                config.getBoolean("cleanup.automatic.enabled", true),
                config.getBoolean("cleanup.check-members-activity", true),
                config.getBoolean("cleanup.delete-if-owner-inactive-only", false),
                config.getBoolean("cleanup.unknown-player-inactive", true),
                config.getBoolean("cleanup.save-preview-file", true),
                config.getString("cleanup.preview-folder", DEFAULT_PREVIEW_FOLDER)
        );
    }

    /**
     * Los miembros y copropietarios solo cuentan si asi se pide y no se limpia
     * mirando unicamente la actividad del dueño.
     */
    public boolean shouldCheckMembersActivity() {
        return checkMembersActivity && !deleteIfOwnerInactiveOnly;
    }
}
