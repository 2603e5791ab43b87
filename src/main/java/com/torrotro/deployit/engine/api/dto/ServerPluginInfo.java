/*
 * Immutable name and version of one plugin, written as a plugin-info element.
 */
package com.torrotro.deployit.engine.api.dto;

public class ServerPluginInfo {

    private final String name;
    private final String version;

    public ServerPluginInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
