/*
 * Defines the two roles a player selector can assign, each with a key used to build message paths.
 */
package org.bralevan.axoprotectionblock.menu;

enum PlayerSelectionRole {
    MEMBER("member"),
    CO_OWNER("co-owner");

    private final String key;

    PlayerSelectionRole(String key) {
        this.key = key;
    }

    String key() {
        return key;
    }
}
