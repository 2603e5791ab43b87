/*
 * Repository command to rename item id to newName, also carrying the item's type; all three values
 * are fixed at construction.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.Type;

public class RenameCiCommand extends RepositoryBaseCommand {

    private final String id;
    private final String newName;
    private final Type type;

    public RenameCiCommand(String id, String newName, Type type) {
        this.id = id;
        this.newName = newName;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getNewName() {
        return newName;
    }
}
