/*
 * Holds the server's current mode, written as a server-state element.
 */
package com.torrotro.deployit.engine.api.dto;

public class ServerState {

    private String currentMode;

    public void setCurrentMode(String currentMode) {
        this.currentMode = currentMode;
    }
}
