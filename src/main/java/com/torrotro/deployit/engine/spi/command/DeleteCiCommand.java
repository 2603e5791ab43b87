/*
 * Repository command naming the single item to delete by id.
 */
package com.torrotro.deployit.engine.spi.command;

public class DeleteCiCommand extends RepositoryBaseCommand {

    private final String id;

    public DeleteCiCommand(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
