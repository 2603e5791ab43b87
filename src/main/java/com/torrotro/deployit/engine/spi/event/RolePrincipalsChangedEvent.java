/*
 * Event holding a list of assignment strings, stored as given.
 */
package com.torrotro.deployit.engine.spi.event;

import java.util.List;

public class RolePrincipalsChangedEvent {

    private final List<String> assignments;

    public RolePrincipalsChangedEvent(List<String> assignments) {
        this.assignments = assignments;
    }
}
