/*
 * Kinds of single-property region changes: activation, size, name, owner, home, protection block,
 * flight, messages and flag upgrade.
 */
package org.bralevan.axoprotectionblock.api;

public enum ProtectionRegionUpdateType {
    ACTIVE,
    SIZE,
    NAME,
    OWNER,
    HOME,
    PROTECTION_BLOCK_MATERIAL,
    PROTECTION_BLOCK_HIDDEN,
    FLIGHT,
    PUBLIC_FLIGHT,
    MEMBER_FLIGHT,
    DEFAULT_MEMBER_FLIGHT,
    ENTER_MESSAGE,
    ENTER_MESSAGE_ENABLED,
    LEAVE_MESSAGE,
    LEAVE_MESSAGE_ENABLED,
    FLAG_UPGRADE
}
