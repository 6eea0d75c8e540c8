/*
 * Selects the enter or leave message in the API's region message setters.
 */
package org.bralevan.axoprotectionblock.api;

public enum RegionMessageType {
    ENTER,
    LEAVE
}
