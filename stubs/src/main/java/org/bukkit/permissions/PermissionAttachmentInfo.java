// Stand-in for the Paper API type org.bukkit.permissions.PermissionAttachmentInfo: only the members this project calls.
package org.bukkit.permissions;

/**
 * A permission set on a permissible, and its value. (Bukkit also names the attachment that set
 * it; the stand-in has no attachments.)
 */
public class PermissionAttachmentInfo {
    private final Permissible permissible;
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        if (permissible == null || permission == null) {
            throw new IllegalArgumentException("Permissible and permission may not be null");
        }
        this.permissible = permissible;
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
