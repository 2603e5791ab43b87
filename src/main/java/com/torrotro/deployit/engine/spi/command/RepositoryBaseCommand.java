package com.torrotro.deployit.engine.spi.command;

import java.util.List;

/**
 * A change to the repository, published on the event bus with the user who asked for it.
 */
public abstract class RepositoryBaseCommand {

    private String username;
    private List<String> roles;

    public void setSecurityContext(String username, List<String> roles) {
        this.username = username;
        this.roles = roles;
    }

    public String getUsername() {
        return username;
    }
}
