/*
 * Loads every type-definitions.xml resource on the class path, once, into an unmodifiable map from
 * Type to Descriptor kept in reading order. Both public lookups go through the synchronized
 * descriptors() loader. read() turns each type element into a Descriptor with one
 * PropertyDescriptor per nested property element, and it resolves the super type only among types
 * already read.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The descriptors of the types in the type-definitions.xml files on the class path, read once. A
 * type must follow its super type.
 */
public class DescriptorRegistry {

    private static Map<Type, Descriptor> descriptors;

    public static Collection<Descriptor> getDescriptors() {
        return descriptors().values();
    }

    public static Descriptor getDescriptor(Type type) {
        // Type equality is by name, so any Type with the same name finds the descriptor; a name
        // absent from every definitions file gives NotFoundException.
        Descriptor descriptor = descriptors().get(type);
        if (descriptor == null) {
            throw new NotFoundException("Unknown type [%s]", type);
        }
        return descriptor;
    }

    /**
     * The map is built in a local and assigned only after every file is read, so a failing file
     * leaves the field null and the next call tries the whole load again.
     */
    private static synchronized Map<Type, Descriptor> descriptors() {
        if (descriptors == null) {
            Map<Type, Descriptor> read = new LinkedHashMap<Type, Descriptor>();
            try {
                // getResources yields the resource from each class path entry that has one; a type
                // named in two files keeps its first position in the LinkedHashMap but takes the
                // later descriptor.
                for (URL url : Collections.list(DescriptorRegistry.class.getClassLoader().getResources("type-definitions.xml"))) {
                    read(url, read);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot find the type definitions", e);
            }
            descriptors = Collections.unmodifiableMap(read);
        }
        return descriptors;
    }

    @SuppressWarnings("unchecked")
    private static void read(URL resource, Map<Type, Descriptor> result) {
        try (InputStream in = resource.openStream()) {
            NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("type");
            for (int i = 0; i < types.getLength(); i++) {
                Element t = (Element) types.item(i);
                Type type = Type.valueOf(t.getAttribute("name"));
                // If the super type is only defined later, this lookup gives null, so the class
                // falls back to BaseConfigurationItem and no super descriptor is linked.
                Descriptor superDescriptor = t.hasAttribute("super") ? result.get(Type.valueOf(t.getAttribute("super"))) : null;
                // The class is the explicit class attribute, else the super type's class, else
                // BaseConfigurationItem; a class name that cannot be loaded ends in the
                // IllegalStateException below.
                Class<? extends BaseConfigurationItem> clazz = t.hasAttribute("class")
                        ? (Class<? extends BaseConfigurationItem>) Class.forName(t.getAttribute("class"))
                        : superDescriptor != null ? superDescriptor.getClazz() : BaseConfigurationItem.class;
                // An absent root attribute reads as the empty string, which equals no root node
                // name, so the type stays NESTED; matching is exact and case-sensitive.
                ConfigurationItemRoot root = ConfigurationItemRoot.NESTED;
                for (ConfigurationItemRoot r : ConfigurationItemRoot.values()) {
                    if (t.getAttribute("root").equals(r.getRootNodeName())) {
                        root = r;
                    }
                }
                Descriptor descriptor = new Descriptor(type, superDescriptor, Boolean.parseBoolean(t.getAttribute("virtual")), root, clazz);
                NodeList properties = t.getElementsByTagName("property");
                for (int j = 0; j < properties.getLength(); j++) {
                    Element p = (Element) properties.item(j);
                    String enumValues = p.getAttribute("enum-values");
                    String referencedType = p.getAttribute("referenced-type");
                    // Splits on commas and trims, so "a, b,c" gives [a, b, c]; an absent attribute
                    // gives null rather than an empty list.
                    List<String> enumValueList = enumValues.isEmpty() ? null : Splitter.on(',').trimResults().splitToList(enumValues);
                    // An absent or unknown kind makes PropertyKind.valueOf throw, which the catch
                    // below wraps; the default is null only when the attribute is absent, while an
                    // empty one is kept.
                    descriptor.addPropertyDescriptor(new PropertyDescriptor(type, p.getAttribute("name"), PropertyKind.valueOf(p.getAttribute("kind")),
                            Boolean.parseBoolean(p.getAttribute("required")), p.hasAttribute("default") ? p.getAttribute("default") : null,
                            enumValueList, referencedType.isEmpty() ? null : Type.valueOf(referencedType),
                            Boolean.parseBoolean(p.getAttribute("as-containment")), Boolean.parseBoolean(p.getAttribute("password")),
                            Boolean.parseBoolean(p.getAttribute("hidden")), Strings.emptyToNull(p.getAttribute("candidate-values-filter"))));
                }
                // Put only after its properties are added, so a later type that names it as super
                // gets a complete descriptor.
                result.put(type, descriptor);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the type definitions from " + resource, e);
        }
    }
}
