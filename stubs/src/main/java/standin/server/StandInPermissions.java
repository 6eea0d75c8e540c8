// Stand-in for a Paper server's permission registry: the permissions plugin.yml files declare, with defaults and children.
package standin.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The declared permissions (from each loaded plugin.yml's {@code permissions:}). A permissible
 * (player) has a permission by, in this order: what is set on it (and the children of what is
 * set), the defaults of the declared permissions for its op state (and their children), and for an
 * undeclared permission, being op.
 */
public final class StandInPermissions {
    private final Map<String, Declared> declared = new ConcurrentHashMap<>();

    /** One declared permission: its default ({@code true}, {@code false}, {@code op}, {@code not op}) and children. */
    public record Declared(String name, String defaultValue, Map<String, Boolean> children) {
        boolean grantedByDefault(boolean op) {
            return switch (defaultValue) {
                case "true" -> true;
                case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> op;
                case "notop", "!op", "not op", "notoperator", "!operator", "not operator", "notadmin", "!admin",
                        "not admin" -> !op;
                default -> false;
            };
        }
    }

    /** Reads a plugin.yml {@code permissions:} map (name to {@code default}, {@code children}). */
    public void register(Map<?, ?> permissions) {
        if (permissions == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : permissions.entrySet()) {
            String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            String defaultValue = "op";
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (entry.getValue() instanceof Map<?, ?> body) {
                if (body.get("default") != null) {
                    defaultValue = String.valueOf(body.get("default")).toLowerCase(Locale.ROOT).trim();
                }
                if (body.get("children") instanceof Map<?, ?> childMap) {
                    for (Map.Entry<?, ?> child : childMap.entrySet()) {
                        children.put(String.valueOf(child.getKey()).toLowerCase(Locale.ROOT),
                                !(child.getValue() instanceof Boolean value) || value);
                    }
                } else if (body.get("children") instanceof Iterable<?> childList) {
                    for (Object child : childList) {
                        children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true);
                    }
                }
            }
            declared.putIfAbsent(name, new Declared(name, defaultValue, children));
        }
    }

    /** The declared permission of this name, or null. */
    public Declared get(String name) {
        return name == null ? null : declared.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every permission a permissible holds (true) or is denied (false), by defaults and what is set on it. */
    public Map<String, Boolean> effective(boolean op, Map<String, Boolean> set) {
        Map<String, Boolean> result = new HashMap<>();
        for (Declared permission : declared.values()) {
            if (permission.grantedByDefault(op)) {
                result.put(permission.name(), true);
                expand(permission.name(), true, result, 0);
            }
        }
        if (set != null) {
            for (Map.Entry<String, Boolean> entry : set.entrySet()) {
                String name = entry.getKey().toLowerCase(Locale.ROOT);
                result.put(name, entry.getValue());
                expand(name, entry.getValue(), result, 0);
            }
        }
        return result;
    }

    /** Whether a permissible of this op state, with these permissions set on it, has the permission. */
    public boolean has(String name, boolean op, Map<String, Boolean> set) {
        String key = name.toLowerCase(Locale.ROOT);
        Boolean value = effective(op, set).get(key);
        if (value != null) {
            return value;
        }
        Declared permission = declared.get(key);
        return permission == null ? op : permission.grantedByDefault(op);
    }

    /** Whether the permission is set on the permissible or given by a default. */
    public boolean isSet(String name, boolean op, Map<String, Boolean> set) {
        return effective(op, set).containsKey(name.toLowerCase(Locale.ROOT));
    }

    private void expand(String name, boolean value, Map<String, Boolean> result, int depth) {
        Declared permission = declared.get(name);
        if (permission == null || depth > 32) {
            return;
        }
        for (Map.Entry<String, Boolean> child : permission.children().entrySet()) {
            boolean childValue = child.getValue() == value;
            result.put(child.getKey(), childValue);
            expand(child.getKey(), childValue, result, depth + 1);
        }
    }
}
