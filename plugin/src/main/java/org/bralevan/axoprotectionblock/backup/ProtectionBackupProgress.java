/*
 * Callback through which backup and restore tasks report their phase and fraction done. Every
 * method defaults to doing nothing, except unchanged(), which falls back to complete().
 */
package org.bralevan.axoprotectionblock.backup;

/**
 * Reporte de progreso para operaciones largas de backup o restauracion.
 */
interface ProtectionBackupProgress {

    ProtectionBackupProgress NOOP = new ProtectionBackupProgress() {
    };

    static ProtectionBackupProgress noop() {
        return NOOP;
    }

    default void update(Phase phase, double progress) {
    }

    default void complete() {
    }

    default void unchanged() {
        complete();
    }

    default void fail() {
    }

    enum Phase {
        CAPTURE,
        SAVE,
        LOAD,
        RESTORE,
        ENTITIES
    }
}
