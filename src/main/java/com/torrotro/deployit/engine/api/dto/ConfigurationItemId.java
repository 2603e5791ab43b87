/*
 * Immutable pair of an item id and its type; the XML provider writes it as a ci element with ref
 * and type attributes.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;

public class ConfigurationItemId {

    private final String id;
    private final Type type;

    public ConfigurationItemId(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
