/*
 * Repository command with an item's previous and updated state for one update; only the updated
 * state has an accessor here.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class UpdateCiCommand extends RepositoryBaseCommand {

    private final ConfigurationItem previous;
    private final ConfigurationItem updated;

    public UpdateCiCommand(ConfigurationItem previous, ConfigurationItem updated) {
        this.previous = previous;
        this.updated = updated;
    }

    public ConfigurationItem getUpdated() {
        return updated;
    }
}
