/*
 * Repository command carrying several updates at once, each an Update that pairs a previous item
 * with an updated one.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.engine.spi.command.util.Update;

import java.util.List;

public class UpdateCisCommand extends RepositoryBaseCommand {

    private final List<Update> updates;

    public UpdateCisCommand(List<Update> updates) {
        this.updates = updates;
    }

    public List<Update> getUpdates() {
        return updates;
    }
}
