/*
 * Exposes role administration through the engine RoleService API by delegating to the
 * security-side role service in the injected field. Each mutating method checks EDIT_SECURITY,
 * reads the complete list of role assignments, changes it in memory, writes the whole list back
 * and then publishes one event describing the change. The read methods only turn Role objects into
 * their names.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.spi.event.PrincipalRoleAssignmentCreatedEvent;
import com.torrotro.deployit.engine.spi.event.PrincipalRoleAssignmentDeletedEvent;
import com.torrotro.deployit.engine.spi.event.RoleCreatedEvent;
import com.torrotro.deployit.engine.spi.event.RoleDeletedEvent;
import com.torrotro.deployit.engine.spi.event.RoleRenamedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class RoleResource extends AbstractSecuredResource implements RoleService {

    /**
     * The simple name RoleService is already taken by the implemented engine interface, so this
     * field's type has to be fully qualified.
     */
    @Autowired
    private com.torrotro.deployit.security.RoleService service;

    @Override
    public List<String> list() {
        // Unlike listRoles, this method does no permission check. It returns the names of all
        // roles in the order that getRoles yields them.
        List<String> roles = new ArrayList<String>();
        for (Role role : service.getRoles()) {
            roles.add(role.getName());
        }

        return roles;
    }

    @Override
    public List<String> listMyRoles() {
        // Roles are looked up for the current caller's own authentication, so no permission check
        // is done. Iterables.transform is lazy, and newArrayList copies the names into a new list
        // at once.
        return Lists.newArrayList(Iterables.transform(service.getRolesFor(Permissions.getAuthentication()), new Function<Role, String>() {
            @Override
            public String apply(Role input) {
                return input.getName();
            }
        }));


    }

    @Override
    public List<String> listRoles(String username) {
        // Reading another user's roles needs EDIT_SECURITY, in contrast to listMyRoles.
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        return Lists.newArrayList(Iterables.transform(service.getRolesFor(username), new Function<Role, String>() {
            @Override
            public String apply(Role input) {
                return input.getName();
            }
        }));
    }

    @Override
    public void create(final String name) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        final List<Role> roles = service.readRoleAssignments();
        for (final Role role : roles) {
            // The name comparison is exact and case-sensitive. If the name already exists, the
            // method returns before writing or publishing, so a repeated create leaves the stored
            // list unchanged and fires no event.
            if (role.getName().equals(name)) {
                return;
            }
        }
        final Role newRole = new Role(name);
        roles.add(newRole);
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new RoleCreatedEvent(name));
    }

    @Override
    public void assign(final String name, final String principal) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        final List<Role> roles = service.readRoleAssignments();
        // found records whether any role matched. The loop does not stop at the first match, so
        // every role with this name is considered.
        boolean found = false;
        for (final Role role : roles) {
            if (role.getName().equals(name)) {
                found = true;
                // The principal is added only when absent, so assigning the same principal twice
                // keeps a single entry.
                if (!role.getPrincipalsAssigned().contains(principal)) {
                    role.getPrincipalsAssigned().add(principal);
                }
            }
        }
        if (!found) {
            // Assigning to an unknown role creates that role with this principal as its only
            // member. Only the assignment event is published, not a RoleCreatedEvent.
            final Role newRole = new Role(name);
            newRole.getPrincipalsAssigned().add(principal);
            roles.add(newRole);
        }
        service.writeRoleAssignments(roles);
        // The event is published even when the principal was already assigned and nothing changed.
        EventBusHolder.publish(new PrincipalRoleAssignmentCreatedEvent(principal, name));
    }

    @Override
    public void unassign(final String name, final String principal) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        final List<Role> roles = service.readRoleAssignments();
        for (final Role role : roles) {
            if (role.getName().equals(name)) {
                // If the role or the principal is absent, nothing changes, but the list is still
                // written back and the deletion event is still published.
                role.getPrincipalsAssigned().remove(principal);
            }
        }
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new PrincipalRoleAssignmentDeletedEvent(principal, name));
    }

    @Override
    public void rename(final String name, final String newName) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        final List<Role> roles = service.readRoleAssignments();
        for (final Role role : roles) {
            if (role.getName().equals(name)) {
                // Every role with the old name is renamed. newName is not compared with the names
                // already in the list.
                role.setName(newName);
            }
        }
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new RoleRenamedEvent(name, newName));
    }

    @Override
    public void delete(String name) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        final List<Role> roles = service.readRoleAssignments();
        // An explicit Iterator lets matching roles be removed during the loop through iter.remove.
        // Every role with this name is dropped, and an unknown name still causes a write and an
        // event.
        for (Iterator<Role> iter = roles.iterator(); iter.hasNext();) {
            if (iter.next().getName().equals(name)) {
                iter.remove();
            }
        }
        service.writeRoleAssignments(roles);
        EventBusHolder.publish(new RoleDeletedEvent(name));
    }
}
