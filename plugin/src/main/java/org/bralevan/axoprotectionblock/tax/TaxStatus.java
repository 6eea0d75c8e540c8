package org.bralevan.axoprotectionblock.tax;

import java.util.Locale;

/**
 * Estado del impuesto de una proteccion; se guarda por nombre en la tabla de impuestos.
 */
public enum TaxStatus {
    /** Al dia, sin deuda. */
    CURRENT,
    /** Con deuda pendiente. */
    DEBT,
    /** Desactivada por impago. */
    DISABLED,
    /** Eliminada por impago. */
    REMOVED;

    /** Lee un estado guardado; si no se reconoce, la proteccion queda al dia. */
    public static TaxStatus from(String value) {
        if (value == null || value.isBlank()) {
            return CURRENT;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return CURRENT;
        }
    }
}
