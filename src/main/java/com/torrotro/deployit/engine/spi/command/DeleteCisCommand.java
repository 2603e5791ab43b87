/*
 * Repository command naming several items to delete by id, stored as given.
 */
package com.torrotro.deployit.engine.spi.command;

import java.util.List;

public class DeleteCisCommand extends RepositoryBaseCommand {

    private final List<String> ids;

    public DeleteCisCommand(List<String> ids) {
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }
}
