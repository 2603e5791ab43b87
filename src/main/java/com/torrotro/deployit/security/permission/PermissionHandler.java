/*
 * Binds one permission to checks made through the PermissionEditor instance its constructor last
 * stored. The no-argument form passes a null id, which checks only the global grants.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.PermissionEditor;

/**
 * Checks one permission for the user of the current request.
 */
public class PermissionHandler {

    private final Permission permission;

    PermissionHandler(Permission permission) {
        this.permission = permission;
    }

    public boolean hasPermission(String id) {
        return PermissionEditor.getInstance().hasPermission(permission, id);
    }

    public boolean hasPermission() {
        return hasPermission(null);
    }
}
