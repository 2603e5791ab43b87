/*
 * On first use, builds a map from plugin name to version out of every plugin-version.properties
 * the class loader can find, and keeps it for the life of the class. Both public methods go
 * through the synchronized getRegisteredPlugins, so the resources are read once.
 */
package com.torrotro.deployit.booter.local;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The plugins on the class path: each has a plugin-version.properties with "plugin" and "version".
 */
public class PluginVersions {

    private static Map<String, String> versions;

    public static synchronized Iterable<String> getRegisteredPlugins() {
        if (versions == null) {
            versions = read();
        }
        return versions.keySet();
    }

    public static String getVersionFor(String plugin) {
        getRegisteredPlugins();
        return versions.get(plugin);
    }

    private static Map<String, String> read() {
        // A TreeMap keeps the plugins in name order. When two resources name the same plugin, the
        // later one's version wins, and a resource without a plugin key fails the put with a
        // NullPointerException.
        Map<String, String> result = new TreeMap<String, String>();
        try {
            Enumeration<URL> resources = PluginVersions.class.getClassLoader().getResources("plugin-version.properties");
            while (resources.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = resources.nextElement().openStream()) {
                    properties.load(in);
                }
                result.put(properties.getProperty("plugin"), properties.getProperty("version"));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the plugin versions", e);
        }
        return result;
    }
}
