package org.bralevan.axoprotectionblock.tax;

import java.util.Locale;

/**
 * Que hacer con una proteccion cuya deuda supera el plazo (tax-system.action-on-unpaid).
 */
public enum TaxAction {
    /** Desactivar la proteccion hasta que se pague. */
    DISABLE,
    /** Eliminar la proteccion. */
    REMOVE,
    /** Solo acumular la deuda. */
    NONE;

    /** Lee la accion del config; si no se reconoce, se desactiva la proteccion (valor por defecto). */
    public static TaxAction from(String value) {
        if (value == null || value.isBlank()) {
            return DISABLE;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DISABLE;
        }
    }
}
