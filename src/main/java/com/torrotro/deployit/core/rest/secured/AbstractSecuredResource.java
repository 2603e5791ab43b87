/*
 * Permission checks for resources. Each check asks the permission's handler, either globally or
 * for one item id. A refusal throws PermissionDeniedException naming the permission, the id if
 * there is one, and the authenticated user.
 */
package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.Permission;

public abstract class AbstractSecuredResource {

    /**
     * Answers without throwing, so callers can branch on the result; the checkPermission that
     * takes an id throws on false.
     */
    protected boolean hasPermission(Permission permission, String id) {
        return permission.getPermissionHandler().hasPermission(id);
    }

    protected void checkPermission(Permission permission) {
        if (!permission.getPermissionHandler().hasPermission()) {
            throw new PermissionDeniedException("Permission %s is not granted to %s", permission, Permissions.getAuthenticatedUserName());
        }
    }

    protected void checkPermission(Permission permission, String id) {
        if (!hasPermission(permission, id)) {
            throw new PermissionDeniedException("Permission %s on %s is not granted to %s", permission, id, Permissions.getAuthenticatedUserName());
        }
    }
}
