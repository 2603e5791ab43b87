/*
 * XStream converter for every ConfigurationItem class. marshal walks the item's type descriptor
 * and writes each non-null property according to its kind. unmarshal does the reverse: it creates
 * the item from the element name and id, then sets each child element through its property
 * descriptor. Contained items recurse through the same two methods, while references are read back
 * by reference as bare items holding only id and type. A child element that names no known
 * property fails through checkArgument.
 */
package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltype.serialization.xstream.Converters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.joda.time.DateTime;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Writes an item as an element named after its type, with its id as attribute and a child per
 * property that has a value; reads it back. A linked item is written as a reference
 * (ref="id"), an item of a containment property whole.
 */
public class ConfigurationItemConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // Matches subclasses too, so every item class is handled here.
        return ConfigurationItem.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConfigurationItem ci = (ConfigurationItem) source;
        // Only the id is an attribute. The element name comes from the caller; for contained items
        // it is the type name, which unmarshal expects.
        writer.addAttribute("id", ci.getId());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            // Null properties write no element, so after a round trip they keep whatever value
            // newInstance gives.
            if (value != null) {
                writer.startNode(pd.getName());
                writeValue(pd, value, writer);
                writer.endNode();
            }
        }
    }

    private void writeValue(PropertyDescriptor pd, Object value, HierarchicalStreamWriter writer) {
        switch (pd.getKind()) {
            case CI:
                // A single linked item becomes an empty element whose ref attribute holds its id.
                writer.addAttribute("ref", ((ConfigurationItem) value).getId());
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                for (Object element : (Collection<?>) value) {
                    Converters.writeNode("value", element.toString(), writer);
                }
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                for (Object element : (Collection<?>) value) {
                    ConfigurationItem ci = (ConfigurationItem) element;
                    // A contained item gets an element named after its type and is marshalled
                    // recursively, with a null context because marshal does not use it. A linked
                    // item gets an element named ci with a ref. For a list of two linked items a
                    // and b, the property element holds two ci children, one with ref a and one
                    // with ref b.
                    writer.startNode(pd.isAsContainment() ? ci.getType().toString() : "ci");
                    if (pd.isAsContainment()) {
                        marshal(ci, writer, null);
                    } else {
                        writer.addAttribute("ref", ci.getId());
                    }
                    writer.endNode();
                }
                break;
            case MAP_STRING_STRING:
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    writer.startNode("entry");
                    writer.addAttribute("key", entry.getKey().toString());
                    // Each entry becomes an element with the key as attribute and the value as
                    // text; a null key or value here would throw.
                    writer.setValue(entry.getValue().toString());
                    writer.endNode();
                }
                break;
            case DATE:
                // Dates are passed through Joda's DateTime so that they are written as ISO 8601
                // text.
                writer.setValue(new DateTime(value).toString());
                break;
            default:
                // Other kinds are written with toString and read back with the descriptor's
                // fromString.
                writer.setValue(value.toString());
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The element name must be a known type name. Its descriptor creates the item with the id
        // attribute.
        Descriptor descriptor = Type.valueOf(reader.getNodeName()).getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getAttribute("id"));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // An unknown child fails with IncorrectArgumentException, which the REST layer answers
            // with 400.
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(reader.getNodeName());
            checkArgument(pd != null, "Type [%s] has no property [%s]", descriptor.getType(), reader.getNodeName());
            pd.set(ci, readValue(pd, reader, context));
            reader.moveUp();
        }
        return ci;
    }

    private Object readValue(PropertyDescriptor pd, HierarchicalStreamReader reader, UnmarshallingContext context) {
        PropertyKind kind = pd.getKind();
        switch (kind) {
            case CI:
                return reference(reader, pd.getReferencedType());
            case SET_OF_STRING:
            case LIST_OF_STRING:
            case SET_OF_CI:
            case LIST_OF_CI:
                // Sets use a LinkedHashSet, which keeps document order and drops repeated values,
                // while lists keep every element.
                boolean set = kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.SET_OF_CI;
                Collection<Object> values = set ? new LinkedHashSet<Object>() : new ArrayList<Object>();
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (kind == PropertyKind.SET_OF_STRING || kind == PropertyKind.LIST_OF_STRING) {
                        values.add(reader.getValue());
                    } else {
                        // A child with a ref becomes a bare reference whatever its element name.
                        // Any other child is read as a whole contained item, so its element name
                        // must be a type.
                        values.add(reader.getAttribute("ref") != null ? reference(reader, pd.getReferencedType()) : unmarshal(reader, context));
                    }
                    reader.moveUp();
                }
                return values;
            case MAP_STRING_STRING:
                Map<String, String> map = new LinkedHashMap<String, String>();
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    // A repeated key keeps its last value, in the position of its first
                    // occurrence.
                    map.put(reader.getAttribute("key"), reader.getValue());
                    reader.moveUp();
                }
                return map;
            default:
                return pd.fromString(reader.getValue());
        }
    }

    /**
     * A linked item as id and type only; the type is the referenced type unless the reference names one.
     */
    private static ConfigurationItem reference(HierarchicalStreamReader reader, Type referencedType) {
        BaseConfigurationItem ci = new BaseConfigurationItem();
        ci.setId(reader.getAttribute("ref"));
        // A type attribute on the element overrides the property's referenced type.
        ci.setType(reader.getAttribute("type") != null ? Type.valueOf(reader.getAttribute("type")) : referencedType);
        return ci;
    }
}
