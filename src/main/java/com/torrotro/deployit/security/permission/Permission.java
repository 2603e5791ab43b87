/*
 * A named permission whose constructor is package-private, so only this package creates instances.
 * getAll returns the fixed list in PlatformPermissions, and find searches that list by name. Each
 * getPermissionHandler call returns a new handler bound to this permission.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.core.rest.api.SecurityResource;

import java.util.List;

public class Permission {

    private final String permissionName;

    Permission(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public PermissionHandler getPermissionHandler() {
        return new PermissionHandler(this);
    }

    public static List<Permission> getAll() {
        return PlatformPermissions.ALL;
    }

    public static Permission find(String name) {
        for (Permission permission : getAll()) {
            if (permission.permissionName.equals(name)) {
                return permission;
            }
        }
        // An unknown or null name ends in UnknownPermissionException, never a null return.
        throw new SecurityResource.UnknownPermissionException(name);
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
