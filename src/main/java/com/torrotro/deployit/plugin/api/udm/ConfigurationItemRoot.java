/*
 * The top-level trees a type may belong to, chosen by exact node name from the root attribute in
 * type definitions; NESTED, with a null name, is the fallback.
 */
package com.torrotro.deployit.plugin.api.udm;

public enum ConfigurationItemRoot {
    APPLICATIONS("Applications"), ENVIRONMENTS("Environments"), INFRASTRUCTURE("Infrastructure"), CONFIGURATION("Configuration"), NESTED(null);

    private final String rootNodeName;

    ConfigurationItemRoot(String rootNodeName) {
        this.rootNodeName = rootNodeName;
    }

    public String getRootNodeName() {
        return rootNodeName;
    }
}
