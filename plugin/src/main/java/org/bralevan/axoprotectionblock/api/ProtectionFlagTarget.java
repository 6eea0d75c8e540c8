/*
 * Where a flag change applies: region, public, member or default member.
 */
package org.bralevan.axoprotectionblock.api;

public enum ProtectionFlagTarget {
    REGION,
    PUBLIC,
    MEMBER,
    DEFAULT_MEMBER
}
