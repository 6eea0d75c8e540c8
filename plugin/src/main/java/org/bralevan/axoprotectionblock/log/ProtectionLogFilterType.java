package org.bralevan.axoprotectionblock.log;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Grupos de acciones por los que se pueden filtrar los logs ({@code /apb logs action <tipo>}
 * y el botón de tipo del menú de logs). Se traduce con {@code log.filter.<NOMBRE>}.
 */
public enum ProtectionLogFilterType {
    ALL(EnumSet.allOf(ProtectionLogAction.class), "all", "todo", "todos", "todas"),
    BLOCKS(EnumSet.of(ProtectionLogAction.BLOCK_BREAK, ProtectionLogAction.BLOCK_PLACE),
        "blocks", "block", "bloques", "bloque"),
    CONTAINERS(EnumSet.of(ProtectionLogAction.CONTAINER_TAKE, ProtectionLogAction.CONTAINER_PUT),
        "containers", "container", "contenedores", "contenedor", "cofres", "cofre"),
    MEMBERS(EnumSet.of(
        ProtectionLogAction.MEMBER_ADD,
        ProtectionLogAction.MEMBER_REMOVE,
        ProtectionLogAction.GUEST_ADD,
        ProtectionLogAction.GUEST_REMOVE,
        ProtectionLogAction.GUEST_FLAG_CHANGE
    ), "members", "member", "miembros", "miembro"),
    FLAGS(EnumSet.of(ProtectionLogAction.FLAG_CHANGE, ProtectionLogAction.GUEST_FLAG_CHANGE),
        "flags", "flag", "banderas", "bandera"),
    TRANSFERS(EnumSet.of(
        ProtectionLogAction.OWNER_ADD,
        ProtectionLogAction.OWNER_REMOVE,
        ProtectionLogAction.OWNER_TRANSFER
    ), "transfers", "transfer", "owners", "owner", "transferencias", "transferencia", "dueños", "dueño");

    private final Set<ProtectionLogAction> actions;
    private final Set<String> aliases;

    ProtectionLogFilterType(Set<ProtectionLogAction> actions, String... aliases) {
        this.actions = Set.copyOf(actions);
        this.aliases = Set.of(aliases);
    }

    /**
     * Acciones que incluye este tipo de filtro.
     */
    public Set<ProtectionLogAction> actions() {
        return actions;
    }

    /**
     * Siguiente tipo en orden, volviendo a ALL después del último (botón del menú).
     */
    public ProtectionLogFilterType next() {
        ProtectionLogFilterType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Lee un tipo por su nombre o uno de sus alias en inglés o español.
     */
    public static Optional<ProtectionLogFilterType> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (ProtectionLogFilterType type : values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(normalized) || type.aliases.contains(normalized)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
