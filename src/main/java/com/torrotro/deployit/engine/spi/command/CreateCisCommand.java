/*
 * Repository command with the items to create in one request; it stores the list as given rather
 * than a copy.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public class CreateCisCommand extends RepositoryBaseCommand {

    private final List<ConfigurationItem> cis;

    public CreateCisCommand(List<ConfigurationItem> cis) {
        this.cis = cis;
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
