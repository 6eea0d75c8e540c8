/*
 * Six membership changes: add or remove members, co-owners and bans.
 */
package org.bralevan.axoprotectionblock.api;

public enum ProtectionMemberAction {
    MEMBER_ADD,
    MEMBER_REMOVE,
    CO_OWNER_ADD,
    CO_OWNER_REMOVE,
    BAN_ADD,
    BAN_REMOVE
}
