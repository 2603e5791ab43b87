/*
 * Pairs a role with the principals assigned to it. DtoWriter fills it with a fresh copy of the
 * role's principals, and the list is stored as given.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;

import java.util.List;

public class RolePrincipals {

    private Role role;
    private List<String> principals;

    public RolePrincipals(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPrincipals() {
        return principals;
    }
}

