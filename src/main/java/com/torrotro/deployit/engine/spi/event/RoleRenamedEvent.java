/*
 * Event holding a role's old and new names, both fixed at construction.
 */
package com.torrotro.deployit.engine.spi.event;

public class RoleRenamedEvent {

    private final String roleName;
    private final String newRoleName;

    public RoleRenamedEvent(String roleName, String newRoleName) {
        this.roleName = roleName;
        this.newRoleName = newRoleName;
    }
}
