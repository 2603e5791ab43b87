/*
 * Pairs a role with the names of its permissions. DtoWriter builds these from a role-to-permission
 * multimap, and the list is held as given.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;

import java.util.List;

public class RolePermissions {

    private Role role;
    private List<String> permissions;

    public RolePermissions(Role role, List<String> permissions) {
        this.role = role;
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
