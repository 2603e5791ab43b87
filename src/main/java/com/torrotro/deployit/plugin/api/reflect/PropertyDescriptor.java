/*
 * Holds one property of a type as read by DescriptorRegistry: its kind, flags, textual default,
 * enum values, referenced type and candidate values filter. getDefaultValue turns the default into
 * a value of the kind, using fromString for the scalar kinds. get and set read and write the
 * property on an item through BaseConfigurationItem's values by name. Label and description return
 * the name, and several other getters return fixed values.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.List;

import org.joda.time.DateTime;

public class PropertyDescriptor {

    public enum Size {
        DEFAULT
    }

    private final Type declaringType;
    private final String name;
    private final PropertyKind kind;
    private final boolean required;
    /**
     * The default as written in the definition, or null when no default attribute was given; only
     * getDefaultValue converts it.
     */
    private final String defaultValue;
    private final List<String> enumValues;
    private final Type referencedType;
    private final boolean asContainment;
    private final boolean password;
    private final boolean hidden;
    private final String candidateValuesFilter;

    /**
     * Package-private, so only code in this package, such as DescriptorRegistry, creates
     * descriptors.
     */
    PropertyDescriptor(Type declaringType, String name, PropertyKind kind, boolean required, String defaultValue, List<String> enumValues,
                       Type referencedType, boolean asContainment, boolean password, boolean hidden, String candidateValuesFilter) {
        this.declaringType = declaringType;
        this.name = name;
        this.kind = kind;
        this.required = required;
        this.defaultValue = defaultValue;
        this.enumValues = enumValues;
        this.referencedType = referencedType;
        this.asContainment = asContainment;
        this.password = password;
        this.hidden = hidden;
        this.candidateValuesFilter = candidateValuesFilter;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses the type's name: type infra.Host and property address give infra.Host.address.
     */
    public String getFqn() {
        return declaringType + "." + name;
    }

    public String getLabel() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    public String getCategory() {
        return "Common";
    }

    public PropertyKind getKind() {
        return kind;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public boolean isInspectionProperty() {
        return false;
    }

    public boolean isRequiredForInspection() {
        return false;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isTransient() {
        return false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Size getSize() {
        return Size.DEFAULT;
    }

    public String getCandidateValuesFilter() {
        return candidateValuesFilter;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public Type getReferencedType() {
        return referencedType;
    }

    /**
     * The default as a value of this property's kind; a collection property starts as a new empty
     * collection, so that it is never null.
     */
    public Object getDefaultValue() {
        // Each call returns a fresh collection, so items never share one, and any default text of
        // a collection kind is ignored.
        switch (kind) {
            case SET_OF_STRING:
            case SET_OF_CI:
                return Sets.newLinkedHashSet();
            case LIST_OF_STRING:
            case LIST_OF_CI:
                return Lists.newArrayList();
            case MAP_STRING_STRING:
                return Maps.newLinkedHashMap();
            default:
                // For scalar kinds and CI, a missing default gives null; otherwise fromString
                // converts the text.
                return defaultValue == null ? null : fromString(defaultValue);
        }
    }

    /**
     * Converts the text of a BOOLEAN, INTEGER, STRING, ENUM or DATE (ISO 8601) value.
     */
    public Object fromString(String value) {
        // BOOLEAN is true only for text equal to true ignoring case, so an empty string gives
        // false. INTEGER and DATE map the empty string to null and throw on other text they cannot
        // parse. STRING, ENUM, CI and the collection kinds return the text unchanged, and ENUM
        // text is not checked against the enum values.
        switch (kind) {
            case BOOLEAN:
                return Boolean.valueOf(value);
            case INTEGER:
                return value.isEmpty() ? null : Integer.valueOf(value);
            case DATE:
                return value.isEmpty() ? null : new DateTime(value).toDate();
            default:
                return value;
        }
    }

    /**
     * Works only on items extending BaseConfigurationItem, since any other ConfigurationItem gives
     * ClassCastException; an unset property gives null.
     */
    public Object get(ConfigurationItem ci) {
        return ((BaseConfigurationItem) ci).getProperty(name);
    }

    public void set(ConfigurationItem ci, Object value) {
        ((BaseConfigurationItem) ci).setProperty(name, value);
    }
}
