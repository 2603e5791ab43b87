/*
 * Serves role permissions and role-to-principal assignments through InternalSecurityProxy. It
 * converts between the security model's Role objects and REST DTOs, using DtoWriter for output and
 * DtoReader for input. Every method except list first requires EDIT_SECURITY. The write methods
 * convert the incoming DTOs, hand the result to PermissionEditor or RoleService, and only then
 * publish an event whose payload has one "role => values" string per submitted entry.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.InternalSecurityProxy;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.spi.event.RolePermissionsChangedEvent;
import com.torrotro.deployit.engine.spi.event.RolePrincipalsChangedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class SecurityResource extends AbstractSecuredResource implements InternalSecurityProxy {

    @Autowired
    private RoleService roleService;

    @Autowired
    private PermissionEditor permissionEditor;

    /**
     * Both converters are created directly rather than injected, one pair per resource instance.
     */
    private DtoWriter dtoWriter = new DtoWriter();
    private DtoReader dtoReader = new DtoReader();

    @Override
    public List<Role> list() {
        // list performs no permission check and converts the security roles into the engine API
        // Role DTOs.
        return dtoWriter.writeRoles(roleService.getRoles());
    }

    @Override
    public List<RolePermissions> readRolePermissions(String id) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        // Permissions for the given id come back as a multimap from security Role to Permission,
        // which the writer turns into DTOs.
        Multimap<com.torrotro.deployit.security.Role, Permission> rolePermissionMultimap = permissionEditor.readPermissions(id);
        return dtoWriter.writeRolePermissions(rolePermissionMultimap);
    }

    @Override
    public void writeRolePermissions(String id, List<RolePermissions> permissions) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        // The current roles are loaded before conversion and passed to the reader along with the
        // submitted DTOs.
        List<com.torrotro.deployit.security.Role> roles = roleService.getRoles();
        Multimap<com.torrotro.deployit.security.Role, Permission> multimap = dtoReader.readRolePermissions(permissions, roles);
        permissionEditor.editPermissions(id, multimap);
        // The event is built from the submitted DTOs, not from what was stored. It is published
        // only if editPermissions returned without throwing.
        fireRolePermissionsChangedEvent(id, permissions);
    }

    private static void fireRolePermissionsChangedEvent(String id, List<RolePermissions> permissions) {
        // Lists.transform gives a lazy view, so each string is built when the view is read. It
        // consists of the role name, then " => ", then the string form of the permissions.
        EventBusHolder.publish(new RolePermissionsChangedEvent(id, Lists.transform(permissions, new Function<RolePermissions, String>() {
            @Override
            public String apply(RolePermissions input) {
                return input.getRole().getName() + " => " + input.getPermissions();
            }
        })));
    }

    @Override
    public List<RolePrincipals> readRolePrincipals() {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        // The roles are logged at debug level both before and after conversion.
        List<com.torrotro.deployit.security.Role> roles = roleService.readRoleAssignments();
        logger.debug("RoleService delivered roles: {}", roles);
        List<RolePrincipals> assignments = dtoWriter.writeRoleAssignments(roles);
        logger.debug("Going to return the following roles: {}", assignments);
        return assignments;
    }

    @Override
    public void writeRolePrincipals(List<RolePrincipals> rolePrincipals) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        logger.debug("Got the following roles: {}", rolePrincipals);
        List<com.torrotro.deployit.security.Role> roles = dtoReader.readRoleAssignments(rolePrincipals);
        logger.debug("Going to write the following role assignments: {}", roles);
        // The converted list replaces the stored role assignments as a whole, so roles missing
        // from the request are not kept by this call.
        roleService.writeRoleAssignments(roles);
        // The event payload comes from the request DTOs, formatted lazily like the permissions
        // event, and is published only after the write succeeds.
        fireRolePrincipalsChangedEvent(rolePrincipals);
    }

    private static void fireRolePrincipalsChangedEvent(List<RolePrincipals> rolePrincipals) {
        EventBusHolder.publish(new RolePrincipalsChangedEvent(Lists.transform(rolePrincipals, new Function<RolePrincipals, String>() {
            @Override
            public String apply(RolePrincipals input) {
                return input.getRole().getName() + " => " + input.getPrincipals();
            }
        })));
    }

    /**
     * The status code 400 is attached to this exception, and the unknown permission name fills the
     * %s in the message.
     */
    @HttpResponseCodeResult(statusCode = 400) // Bad Request
    public static class UnknownPermissionException extends DeployitException {
        public UnknownPermissionException(String permission) {
            super("Permission %s does not exist.", permission);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(SecurityResource.class);
}
