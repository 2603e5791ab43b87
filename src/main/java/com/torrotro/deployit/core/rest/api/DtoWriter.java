/*
 * Turns security domain objects into the API's transfer types. Each domain Role becomes an API
 * Role that carries only its id and name, and permissions become their names. Every list keeps the
 * order of its input.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DtoWriter {

    /**
     * Static, unlike the other methods; each permission is rebuilt from its name alone.
     */
    public static List<com.torrotro.deployit.engine.api.security.Permission> writeReferenceDataPermissions(Collection<Permission> permissions) {
        List<com.torrotro.deployit.engine.api.security.Permission> result = new ArrayList<com.torrotro.deployit.engine.api.security.Permission>();
        for (Permission permission : permissions) {
            result.add(new com.torrotro.deployit.engine.api.security.Permission(permission.getPermissionName()));
        }
        return result;
    }

    public List<com.torrotro.deployit.engine.api.security.Role> writeRoles(List<Role> roles) {
        List<com.torrotro.deployit.engine.api.security.Role> result = new ArrayList<com.torrotro.deployit.engine.api.security.Role>();
        for (Role role : roles) {
            result.add(asDto(role));
        }
        return result;
    }

    public List<RolePermissions> writeRolePermissions(Multimap<Role, Permission> rolePermissions) {
        List<RolePermissions> result = new ArrayList<RolePermissions>();
        // keySet yields each role once however many permissions it has, and get returns all of
        // them. A role with read and write permissions therefore gives one entry that lists both
        // names.
        for (Role role : rolePermissions.keySet()) {
            List<String> names = new ArrayList<String>();
            for (Permission permission : rolePermissions.get(role)) {
                names.add(permission.getPermissionName());
            }
            result.add(new RolePermissions(asDto(role), names));
        }
        return result;
    }

    public List<RolePrincipals> writeRoleAssignments(List<Role> roles) {
        List<RolePrincipals> result = new ArrayList<RolePrincipals>();
        for (Role role : roles) {
            // The principals are copied into a new list, so the transfer object does not hold the
            // role's own collection.
            result.add(new RolePrincipals(asDto(role), new ArrayList<String>(role.getPrincipalsAssigned())));
        }
        return result;
    }

    private static com.torrotro.deployit.engine.api.security.Role asDto(Role role) {
        return new com.torrotro.deployit.engine.api.security.Role(role.getId(), role.getName());
    }
}
