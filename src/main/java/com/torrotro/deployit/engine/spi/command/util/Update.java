/*
 * One item's before and after pair within a bulk update; both are fixed at construction and only
 * the updated item is exposed.
 */
package com.torrotro.deployit.engine.spi.command.util;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class Update {

    private final ConfigurationItem previous;
    private final ConfigurationItem updated;

    public Update(ConfigurationItem previous, ConfigurationItem updated) {
        this.previous = previous;
        this.updated = updated;
    }

    public ConfigurationItem getUpdated() {
        return updated;
    }
}
