/*
 * Turns REST DTOs into security domain objects and offers Guava functions that map between
 * configuration items, their data and their ids by copying only id and type. readRoleAssignments
 * makes a Role for each RolePrincipals entry and attaches its principals. readRolePermissions maps
 * each entry's permission names to Permission values under its role; a role given without an id is
 * resolved by name against the roles the caller passes in, such as the result of
 * readRoleAssignments.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DtoReader {

    public static final Function<ConfigurationItem, ConfigurationItemId> ciToCiId = new Function<ConfigurationItem, ConfigurationItemId>() {
        @Override
        public ConfigurationItemId apply(ConfigurationItem input) {
            return new ConfigurationItemId(input.getId(), input.getType());
        }
    };

    public static final Function<ConfigurationItemData, ConfigurationItemId> ciDataToCiId = new Function<ConfigurationItemData, ConfigurationItemId>() {
        @Override
        public ConfigurationItemId apply(ConfigurationItemData input) {
            return new ConfigurationItemId(input.getId(), input.getType());
        }
    };

    /**
     * The resulting ConfigurationItemData holds only id and type.
     */
    public static final Function<ConfigurationItemId, ConfigurationItemData> ciIdToCiData = new Function<ConfigurationItemId, ConfigurationItemData>() {
        @Override
        public ConfigurationItemData apply(ConfigurationItemId input) {
            return new ConfigurationItemData(input.getId(), input.getType());
        }
    };

    public List<Role> readRoleAssignments(List<RolePrincipals> assignments) {
        List<Role> roles = Lists.newArrayList();

        for (RolePrincipals roleAssignment : assignments) {
            com.torrotro.deployit.engine.api.security.Role roleDto = roleAssignment.getRole();
            // A new Role is built for each entry, so two entries naming the same role give two
            // separate Role objects in the result.
            Role role = asRole(roleDto);
            List<String> principals = roleAssignment.getPrincipals();
            // Principals are added straight into the collection returned by getPrincipalsAssigned
            // on the new Role.
            role.getPrincipalsAssigned().addAll(principals);
            roles.add(role);
        }
        return roles;
    }

    private static Role asRole(com.torrotro.deployit.engine.api.security.Role roleDto) {
        return new Role(roleDto.getId(), roleDto.getName());
    }

    public Multimap<Role, Permission> readRolePermissions(List<RolePermissions> permissions, List<Role> roles) {
        Multimap<Role, Permission> multimap = HashMultimap.create();

        for (RolePermissions rolePermission : permissions) {
            Role role = asRole(rolePermission.getRole());
            // A role without an id is swapped for the matching named role from the list; if none
            // matches, findRole throws and the whole read fails.
            if (role.getId() == null) {
                role = findRole(role.getName(), roles);
            }
            // Lists.transform is a lazy view, so Permission.find runs for each name only when
            // putAll iterates it below.
            List<Permission> permissionList =
                Lists.transform(rolePermission.getPermissions(), new Function<String, Permission>() {
                    @Override
                    public Permission apply(String input) {
                        return Permission.find(input);
                    }
                });

            // HashMultimap keeps one copy of each role and permission pair, so a permission listed
            // twice for a role is stored once.
            multimap.putAll(role, permissionList);
        }
        return multimap;
    }

    private static Role findRole(String name, List<Role> roles) {
        for (Role role : roles) {
            // Names must match exactly and the first matching role in the list wins.
            if (role.getName().equals(name)) {
                return role;
            }
        }
        throw new IllegalArgumentException(String.format("Couldn't find role with name [%s]", name));
    }
}
