package com.torrotro.deployit.security;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * The permissions granted to roles, per id, in memory. The id "global" holds the global grants.
 */
@Component
public class PermissionEditor {

    public static final String GLOBAL = "global";
    private static final String ADMIN_USER = "admin";

    private static volatile PermissionEditor instance;

    private final RoleService roleService;
    private final Map<String, Multimap<Role, Permission>> grants = new ConcurrentHashMap<String, Multimap<Role, Permission>>();

    @Autowired
    public PermissionEditor(RoleService roleService) {
        this.roleService = roleService;
        instance = this;
    }

    public static PermissionEditor getInstance() {
        return instance;
    }

    /**
     * The grants on the id, keyed by the roles as they are now; grants of removed roles are left out.
     */
    public Multimap<Role, Permission> readPermissions(String id) {
        Multimap<Role, Permission> result = HashMultimap.create();
        Multimap<Role, Permission> granted = grants.get(id);
        if (granted != null) {
            for (Role role : roleService.getRoles()) {
                result.putAll(role, granted.get(role));
            }
        }
        return result;
    }

    public void editPermissions(String id, Multimap<Role, Permission> permissions) {
        grants.put(id, HashMultimap.create(permissions));
    }

    /**
     * The user admin holds every permission; another user holds it when one of its roles is granted
     * it on the id, on one of the id's ancestors or globally. A null id checks the global grants only.
     */
    public boolean hasPermission(Permission permission, String id) {
        Authentication authentication = Permissions.getAuthentication();
        if (authentication == null) {
            return false;
        }
        if (ADMIN_USER.equals(authentication.getName())) {
            return true;
        }
        for (Role role : roleService.getRolesFor(authentication)) {
            for (String granted = id; granted != null; granted = granted.contains("/") ? granted.substring(0, granted.lastIndexOf('/')) : null) {
                if (isGranted(granted, role, permission)) {
                    return true;
                }
            }
            if (isGranted(GLOBAL, role, permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGranted(String id, Role role, Permission permission) {
        Multimap<Role, Permission> granted = grants.get(id);
        return granted != null && granted.containsEntry(role, permission);
    }
}
