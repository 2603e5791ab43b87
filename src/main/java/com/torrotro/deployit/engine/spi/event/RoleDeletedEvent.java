/*
 * Event holding one role name, fixed at construction.
 */
package com.torrotro.deployit.engine.spi.event;

public class RoleDeletedEvent {

    private final String roleName;

    public RoleDeletedEvent(String roleName) {
        this.roleName = roleName;
    }
}
