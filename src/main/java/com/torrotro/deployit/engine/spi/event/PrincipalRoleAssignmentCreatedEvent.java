/*
 * Immutable event pairing a principal with a role name; it has no getters, only final fields.
 */
package com.torrotro.deployit.engine.spi.event;

public class PrincipalRoleAssignmentCreatedEvent {

    private final String principal;
    private final String roleName;

    public PrincipalRoleAssignmentCreatedEvent(String principal, String roleName) {
        this.principal = principal;
        this.roleName = roleName;
    }
}
