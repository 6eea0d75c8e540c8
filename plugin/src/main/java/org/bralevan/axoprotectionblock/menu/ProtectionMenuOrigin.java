/*
 * Records which menu a protection view was opened from; admin view defaults to ADMIN.
 */
package org.bralevan.axoprotectionblock.menu;

enum ProtectionMenuOrigin {
    MAIN,
    PROTECTIONS,
    ADMIN;

    static ProtectionMenuOrigin defaultFor(boolean adminView) {
        return adminView ? ADMIN : PROTECTIONS;
    }
}
