package com.torrotro.deployit.plugin.api.reflect;

/**
 * The name of a configuration item type, such as "infra.Host". Its descriptor is looked up in the
 * DescriptorRegistry.
 */
public final class Type {

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    public String getName() {
        return name;
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    /**
     * True when this type is the given type or one of its sub types.
     */
    public boolean instanceOf(Type other) {
        return getDescriptor().isAssignableTo(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
