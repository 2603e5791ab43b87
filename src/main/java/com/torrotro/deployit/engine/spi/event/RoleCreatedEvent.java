/*
 * Event holding one role name, fixed at construction.
 */
package com.torrotro.deployit.engine.spi.event;

public class RoleCreatedEvent {

    private final String roleName;

    public RoleCreatedEvent(String roleName) {
        this.roleName = roleName;
    }
}
