/*
 * Repository command to move the item at id to targetId; both values are fixed at construction.
 */
package com.torrotro.deployit.engine.spi.command;

public class MoveCiCommand extends RepositoryBaseCommand {

    private final String id;
    private final String targetId;

    public MoveCiCommand(String id, String targetId) {
        this.id = id;
        this.targetId = targetId;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }
}
