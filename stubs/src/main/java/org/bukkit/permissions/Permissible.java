// Stand-in for the Paper API type org.bukkit.permissions.Permissible: only the members this project calls.
package org.bukkit.permissions;

import java.util.Set;

/** Something that holds permissions. */
public interface Permissible {
    boolean hasPermission(String name);

    /** The permissions set on this object, with their values. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
