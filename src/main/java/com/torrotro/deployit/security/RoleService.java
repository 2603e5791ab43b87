/*
 * Keeps the role list under this object's lock. Readers get copies made with the Role copy
 * constructor, so changes they make don't reach the stored roles. Writes replace the whole list
 * and keep ids stable by role name. getRolesFor filters those copies by principal name.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * The roles and their principals, in memory. Readers get copies.
 */
@Component
public class RoleService {

    private final List<Role> roles = new ArrayList<Role>();
    private int nextId = 1;

    public synchronized List<Role> getRoles() {
        List<Role> copies = new ArrayList<Role>();
        for (Role role : roles) {
            copies.add(new Role(role));
        }
        return copies;
    }

    public List<Role> readRoleAssignments() {
        return getRoles();
    }

    /**
     * Replaces all roles; a role without an id keeps the id of the existing role of its name, or
     * gets the next free one.
     */
    public synchronized void writeRoleAssignments(List<Role> newRoles) {
        List<Role> oldRoles = new ArrayList<Role>(roles);
        roles.clear();
        for (Role role : newRoles) {
            if (role.getId() != null) {
                // nextId is first raised past every explicit id in the new list, so an id handed
                // out below never matches one already given there. For example, ids 3 and 7 leave
                // nextId at 8 or higher.
                nextId = Math.max(nextId, role.getId() + 1);
            }
        }
        for (Role role : newRoles) {
            Role copy = new Role(role);
            // When several old roles share the name, the first match's id is kept, because later
            // matches see a non-null id.
            for (Role old : oldRoles) {
                if (copy.getId() == null && old.getName().equals(copy.getName())) {
                    copy.setId(old.getId());
                }
            }
            if (copy.getId() == null) {
                copy.setId(nextId++);
            }
            roles.add(copy);
        }
    }

    public List<Role> getRolesFor(Authentication authentication) {
        return getRolesFor(authentication.getName());
    }

    public List<Role> getRolesFor(String username) {
        List<Role> result = new ArrayList<Role>();
        for (Role role : getRoles()) {
            if (role.getPrincipalsAssigned().contains(username)) {
                result.add(role);
            }
        }
        return result;
    }
}
