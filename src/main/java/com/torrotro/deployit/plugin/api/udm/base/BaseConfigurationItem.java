/*
 * Keeps values in a HashMap keyed by property name, so an unset name reads as null and setProperty
 * replaces any earlier value. Equality compares only ids, against any ConfigurationItem.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration item of any type: it keeps its values by property name and is equal by id.
 */
public class BaseConfigurationItem implements ConfigurationItem {

    private String id;
    private Type type;
    private final Map<String, Object> values = new HashMap<String, Object>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Object getProperty(String name) {
        return values.get(name);
    }

    public void setProperty(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public boolean equals(Object o) {
        // An item with a null id equals nothing, not even itself.
        return o instanceof ConfigurationItem && id != null && id.equals(((ConfigurationItem) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash follows the id, so changing the id of an item held in a hash set or used as a
        // map key strands it there.
        return id == null ? 0 : id.hashCode();
    }
}
