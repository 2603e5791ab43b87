/*
 * Describes one configuration item type: its place in a single chain of parent descriptors, its
 * root, its Java class and an ordered map of property descriptors. The constructor copies the
 * parent's properties, addPropertyDescriptor adds the type's own, and newInstance uses the class
 * and the property defaults to build an item.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of a type: its super type, root, class and properties, the inherited ones first.
 */
public class Descriptor {

    private final Type type;
    private final Descriptor superDescriptor;
    private final boolean virtual;
    private final ConfigurationItemRoot root;
    private final Class<? extends BaseConfigurationItem> clazz;
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    Descriptor(Type type, Descriptor superDescriptor, boolean virtual, ConfigurationItemRoot root, Class<? extends BaseConfigurationItem> clazz) {
        this.type = type;
        this.superDescriptor = superDescriptor;
        this.virtual = virtual;
        this.root = root;
        this.clazz = clazz;
        // Copies the parent's properties as they are now, so a parent needs all its properties
        // before a child is built; later additions to the parent never reach the child.
        if (superDescriptor != null) {
            properties.putAll(superDescriptor.properties);
        }
    }

    void addPropertyDescriptor(PropertyDescriptor pd) {
        // A name already present, such as an inherited one, is replaced in place at its first
        // position; e.g. parent a, b and child adding b and c gives a, the child's b, c.
        properties.put(pd.getName(), pd);
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return type.getName();
    }

    public String getDescription() {
        return type.getName();
    }

    public Type getDeployableType() {
        return null;
    }

    public Type getContainerType() {
        return null;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isVersioned() {
        return true;
    }

    public ConfigurationItemRoot getRoot() {
        return root;
    }

    public Class<? extends BaseConfigurationItem> getClazz() {
        return clazz;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        // A live view of the map, in insertion order, with inherited properties first.
        return properties.values();
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    public List<MethodDescriptor> getControlTasks() {
        return Collections.emptyList();
    }

    public Set<Type> getInterfaces() {
        return Collections.emptySet();
    }

    public List<Type> getSuperClasses() {
        List<Type> superClasses = Lists.newArrayList();
        // Nearest first: for C under B under A, C gets [B, A], and a descriptor with no parent
        // gets an empty list.
        for (Descriptor d = superDescriptor; d != null; d = d.superDescriptor) {
            superClasses.add(d.type);
        }
        return superClasses;
    }

    public boolean isAssignableTo(Type other) {
        // Only the type and its superclass chain count; interfaces are not checked.
        return type.equals(other) || getSuperClasses().contains(other);
    }

    /**
     * A new item of this type with the given id and the default values of its properties.
     */
    public <T extends ConfigurationItem> T newInstance(String id) {
        try {
            BaseConfigurationItem ci = clazz.newInstance();
            ci.setId(id);
            ci.setType(type);
            for (PropertyDescriptor pd : getPropertyDescriptors()) {
                // Defaults are applied in property order, after id and type are set.
                pd.set(ci, pd.getDefaultValue());
            }
            @SuppressWarnings("unchecked")
            T result = (T) ci;
            return result;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create an instance of " + type, e);
        }
    }
}
