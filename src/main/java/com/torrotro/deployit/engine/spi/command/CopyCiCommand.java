/*
 * Repository command to copy item id under targetId, also carrying its type; the requesting user
 * comes from the inherited setSecurityContext.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.Type;

public class CopyCiCommand extends RepositoryBaseCommand {

    private final String id;
    private final String targetId;
    private final Type type;

    public CopyCiCommand(String id, String targetId, Type type) {
        this.id = id;
        this.targetId = targetId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }
}
