package org.bralevan.axoprotectionblock.log;

/**
 * Acciones que se registran en los logs de una protección. El nombre se guarda
 * tal cual en la columna {@code action} y se traduce con {@code log.action.<NOMBRE>}.
 */
public enum ProtectionLogAction {
    BLOCK_BREAK,
    BLOCK_PLACE,
    CONTAINER_TAKE,
    CONTAINER_PUT,
    MEMBER_ADD,
    MEMBER_REMOVE,
    GUEST_ADD,
    GUEST_REMOVE,
    GUEST_FLAG_CHANGE,
    OWNER_ADD,
    OWNER_REMOVE,
    OWNER_TRANSFER,
    FLAG_CHANGE,
    REGION_CREATE,
    REGION_REMOVE,
    ADMIN_ACTION
}
