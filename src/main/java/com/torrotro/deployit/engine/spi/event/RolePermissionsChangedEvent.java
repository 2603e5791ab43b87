/*
 * Event holding an id and a list of permission names, stored as given without copying.
 */
package com.torrotro.deployit.engine.spi.event;

import java.util.List;

public class RolePermissionsChangedEvent {

    private final String id;
    private final List<String> permissions;

    public RolePermissionsChangedEvent(String id, List<String> permissions) {
        this.id = id;
        this.permissions = permissions;
    }
}
