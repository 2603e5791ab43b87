/*
 * Serializes a Descriptor to XML for XStream, in one direction only; unmarshal always throws.
 * marshal writes every attribute of the descriptor element first, then the child nodes in a fixed
 * order: description, property-descriptors, control-tasks, interfaces and superTypes. Each helper
 * wraps its items in one container element, which is written even when there are no items. The
 * helpers for property descriptors also render each default value as text according to the
 * property kind.
 */
package com.torrotro.deployit.core.rest.xml;

import com.google.common.base.Joiner;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamProvider(tagName = "descriptor", readable = Descriptor.class)
public class DescriptorWriter implements Converter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Descriptor descriptor = (Descriptor) source;
        writer.addAttribute("type", descriptor.getType().toString());
        writer.addAttribute("label", descriptor.getLabel());
        if (descriptor.getDeployableType() != null) {
            writer.addAttribute("deployableType", descriptor.getDeployableType().toString());
        }
        if (descriptor.getContainerType() != null) {
            writer.addAttribute("containerType", descriptor.getContainerType().toString());
        }
        // Attributes must all be added before the first startNode, because the writer attaches
        // attributes to the element that is currently open.
        writer.addAttribute("virtual", Converters.bool(descriptor.isVirtual()));
        writer.addAttribute("versioned", Converters.bool(descriptor.isVersioned()));

        // The root attribute is omitted when the descriptor has no root node name.
        if (descriptor.getRoot().getRootNodeName() != null) {
            writer.addAttribute("root", descriptor.getRoot().getRootNodeName());
        }

        writer.startNode("description");
        writer.setValue(descriptor.getDescription());
        writer.endNode();

        writePropertyDescriptors(writer, descriptor);
        writeControlTasks(writer, descriptor);
        writeInterfaces(writer, descriptor);
        writeSuperTypes(writer, descriptor);

    }

    private static void writeSuperTypes(HierarchicalStreamWriter writer, Descriptor descriptor) {
        writer.startNode("superTypes");
        for (Type type : descriptor.getSuperClasses()) {
            writer.startNode("superType");
            writer.setValue(type.toString());
            writer.endNode();
        }
        writer.endNode();
    }

    private static void writeInterfaces(HierarchicalStreamWriter writer, Descriptor descriptor) {
        writer.startNode("interfaces");
        for (Type type : descriptor.getInterfaces()) {
            writer.startNode("interface");
            writer.setValue(type.toString());
            writer.endNode();
        }
        writer.endNode();
    }

    private static void writeControlTasks(HierarchicalStreamWriter writer, Descriptor descriptor) {
        writer.startNode("control-tasks");
        for (MethodDescriptor methodDescriptor : descriptor.getControlTasks()) {
            writer.startNode("control-task");
            writer.addAttribute("name", methodDescriptor.getName());
            writer.addAttribute("fqn", methodDescriptor.getFqn());
            writer.addAttribute("description", methodDescriptor.getDescription());
            writer.addAttribute("label", methodDescriptor.getLabel());
            if (methodDescriptor.getParameterObjectType() != null) {
                writer.addAttribute("parameters-type", methodDescriptor.getParameterObjectType().toString());
            }
            // The attributes element appears only when the control task has at least one
            // attribute, so an empty map leaves no empty node.
            if (!methodDescriptor.getAttributes().isEmpty()) {
                writer.startNode("attributes");
                for (Map.Entry<String, String> entry : methodDescriptor.getAttributes().entrySet()) {
                	com.torrotro.xltype.serialization.xstream.Converters.writeNode(entry.getKey(), entry.getValue(), writer);
                }
                writer.endNode();
            }
            writer.endNode();
        }
        writer.endNode();
    }

    private static void writePropertyDescriptors(HierarchicalStreamWriter writer, Descriptor descriptor) {
        writer.startNode("property-descriptors");
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            writePropertyDescriptor(writer, pd);
        }
        writer.endNode();
    }

    private static void writePropertyDescriptor(HierarchicalStreamWriter writer, PropertyDescriptor pd) {
        writer.startNode("property-descriptor");
        writer.addAttribute("name", pd.getName());
        writer.addAttribute("fqn", pd.getFqn());
        writer.addAttribute("label", pd.getLabel());
        writer.addAttribute("kind", pd.getKind().name());
        writer.addAttribute("description", pd.getDescription());
        writer.addAttribute("category", pd.getCategory());
        writer.addAttribute("asContainment", Converters.bool(pd.isAsContainment()));
        writer.addAttribute("inspection", Converters.bool(pd.isInspectionProperty()));
        writer.addAttribute("required", Converters.bool(pd.isRequired()));
        writer.addAttribute("requiredInspection", Converters.bool(pd.isRequiredForInspection()));
        writer.addAttribute("password", Converters.bool(pd.isPassword()));
        writer.addAttribute("transient", Converters.bool(pd.isTransient()));
        writer.addAttribute("size", pd.getSize().name());
        if (pd.getCandidateValuesFilter() != null) {
            writer.addAttribute("candidateValuesFilter", pd.getCandidateValuesFilter());
        }
        // Hidden is written only when true; a missing attribute means the property is not hidden.
        if (pd.isHidden()) {
            writer.addAttribute("hidden", "true");
        }

        writeDefaultAttributeForProperty(writer, pd);

        if (pd.getReferencedType() != null) {
            writer.startNode("referencedType");
            writer.setValue(pd.getReferencedType().toString());
            writer.endNode();
        }
        // Both null and empty enum value lists leave out the enumValues element.
        if (pd.getEnumValues() != null && !pd.getEnumValues().isEmpty()) {
            writer.startNode("enumValues");
            for (String s : pd.getEnumValues()) {
                writer.startNode("string");
                writer.setValue(s);
                writer.endNode();
            }
            writer.endNode();
        }

        writer.endNode();
    }

    /**
     * Turns the default value into one string chosen by kind and writes it as the default
     * attribute, unless the result is null. For example, a LIST_OF_STRING default of a and b
     * becomes "a, b". An INTEGER default of 8080 becomes "8080". CI, SET_OF_CI and LIST_OF_CI
     * never get a default attribute. Any kind not listed here throws.
     */
    private static void writeDefaultAttributeForProperty(HierarchicalStreamWriter writer, PropertyDescriptor pd) {
        String defaultValue = null;
        switch (pd.getKind()) {
            case BOOLEAN:
                if (pd.getDefaultValue() != null) {
                    defaultValue = Converters.bool((Boolean) pd.getDefaultValue());
                }
                break;
            case ENUM:
                if (pd.getDefaultValue() != null) {
                    Object value = pd.getDefaultValue();
                    // An ENUM default may be either the enum constant itself, which is written as
                    // its name, or its name already stored as a String.
                    if (value instanceof Enum) {
                        defaultValue = ((Enum<?>) value).name();
                    } else if (value instanceof String) {
                        defaultValue = (String) value;
                    } else {
                        throw new IllegalStateException("Expected a String or Enum as default value for property " + pd.getFqn() + " of kind ENUM.");
                    }
                }
                break;
            case STRING:
                if (pd.getDefaultValue() != null) {
                    defaultValue = (String) pd.getDefaultValue();
                }
                break;
            case INTEGER:
                if (pd.getDefaultValue() != null) {
                    defaultValue = pd.getDefaultValue().toString();
                }
                break;
            case DATE:
                if (pd.getDefaultValue() != null) {
                    // The Date is placed in a calendar using the JVM's default time zone, so the
                    // printed dateTime carries that zone's offset.
                    Calendar cal = new GregorianCalendar();
                    cal.setTime((Date) pd.getDefaultValue());
                    defaultValue = DatatypeConverter.printDateTime(cal); //XML Schema DateTime
                }
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                defaultValue = render((Collection<?>) pd.getDefaultValue());
                break;
            case MAP_STRING_STRING:
                defaultValue = render((Map<?, ?>) pd.getDefaultValue());
                break;
            case CI:
            case SET_OF_CI:
            case LIST_OF_CI:
                break;
            default:
                throw new IllegalStateException("Unsupported property kind: " + pd.getKind());
        }
        if (defaultValue != null) {
            writer.addAttribute("default", defaultValue);
        }
    }

    /**
     * A null or empty collection returns null, so no default attribute is written rather than an
     * empty one.
     */
    private static String render(Collection<?> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        return Joiner.on(", ").join(items);
    }

    private static String render(Map<?, ?> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        // Each entry becomes key:value and entries are separated by ", ", in the map's iteration
        // order; for example k1=v1 and k2=v2 become "k1:v1, k2:v2".
        return Joiner.on(", ").withKeyValueSeparator(":").join(items);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        throw new IllegalStateException("Cannot unmarshal descriptors");
    }

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // Subtypes of Descriptor are accepted as well, because the check uses assignability rather
        // than an exact class match.
        return Descriptor.class.isAssignableFrom(type);
    }

    @SuppressWarnings("unused")
	static Logger logger = LoggerFactory.getLogger(DescriptorWriter.class);
}
