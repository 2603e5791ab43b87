/*
 * Server version, plugin list and classpath entries for the server-info element; the plugin list
 * is fixed and filled through its getter, the rest through setters.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.ArrayList;
import java.util.List;

public class ServerInfo {

    private String version;
    private final List<ServerPluginInfo> pluginsInfo = new ArrayList<ServerPluginInfo>();
    private List<String> classpathEntries;

    public void setVersion(String version) {
        this.version = version;
    }

    public List<ServerPluginInfo> getPluginsInfo() {
        return pluginsInfo;
    }

    public void setClasspathEntries(List<String> classpathEntries) {
        this.classpathEntries = classpathEntries;
    }
}
