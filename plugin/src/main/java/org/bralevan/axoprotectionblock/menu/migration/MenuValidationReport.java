package org.bralevan.axoprotectionblock.menu.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reporte estructurado de validación de un menú.
 *
 * Almacena el resultado de la inspección del YAML:
 * - menuId: Identificador del menú validado.
 * - errors: Errores críticos detectados.
 * - warnings: Advertencias o desviaciones detectadas.
 */
public record MenuValidationReport(
        String menuId,
        List<String> errors,
        List<String> warnings
) {
    /**
     * Null lists become empty lists and non-null lists are copied into unmodifiable ones. Later
     * changes to the caller's lists do not alter the report.
     */
    public MenuValidationReport {
        // A null id falls back to "menu", so log lines read "[menu.yml]".
        menuId = menuId == null ? "menu" : menuId;
        errors = errors == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(errors));
        warnings = warnings == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public static MenuValidationReport success(String menuId) {
        return new MenuValidationReport(menuId, List.of(), List.of());
    }

    /**
     * Warnings do not affect validity. A report that has only warnings is still valid.
     */
    public boolean isValid() {
        return errors.isEmpty();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public boolean hasIssues() {
        return !errors.isEmpty() || !warnings.isEmpty();
    }

    /**
     * Imprime en consola (logger) los avisos y errores con el prefijo oficial,
     * identificando el archivo YAML del menú afectado.
     *
     * @param logger El logger de la consola o null.
     */
    public void log(Logger logger) {
        if (logger == null) {
            return;
        }

        // Warnings are logged before errors, so the severe lines appear last in the console.
        for (String warning : warnings) {
            logger.warning("[AxoProtectionBlock - Menús] [" + menuId + ".yml] Advertencia: " + warning);
        }
        for (String error : errors) {
            logger.severe("[AxoProtectionBlock - Menús] [" + menuId + ".yml] Error crítico: " + error);
        }
    }

    /**
     * Alias de log.
     */
    public void logTo(Logger logger) {
        log(logger);
    }
}
