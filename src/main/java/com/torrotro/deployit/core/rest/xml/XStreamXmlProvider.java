/*
 * Converts application/xml request and response bodies to and from objects with one XStream
 * instance that the constructor configures once. The constructor adds converters for items inside
 * collections, Joda DateTime and ConfigurationItemId. It then maps each descriptor's type name,
 * each scanned annotated converter's tag and a fixed set of transfer objects to element names.
 * readFrom decodes UTF-8, lets an application exception in the cause chain through and turns other
 * XStream failures into an argument error. writeTo names a top-level item's root element after its
 * Type.
 */
package com.torrotro.deployit.core.rest.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ServerPluginInfo;
import com.torrotro.deployit.engine.api.dto.ServerState;
import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import nl.javadude.scannit.Scannit;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Reads and writes application/xml bodies with XStream. An item's element is named after its type.
 */
@Provider
@Component
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public class XStreamXmlProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    /**
     * Shared by readFrom and writeTo; all its configuration happens in the constructor and nothing
     * changes it afterwards.
     */
    private final XStream xstream = new XStream();
    /**
     * Kept in a field because it is both registered with xstream and called directly by writeTo
     * for a top-level item.
     */
    private final ConfigurationItemConverter ciConverter = new ConfigurationItemConverter();

    public XStreamXmlProvider() throws ReflectiveOperationException {
        // When reading, XStream may now instantiate classes anywhere under the com.torrotro
        // package tree.
        xstream.allowTypesByWildcard(new String[] {"com.torrotro.**"});
        xstream.registerConverter(ciConverter);
        // Inside a collection, a configuration item gets an element named after its Type rather
        // than its class alias, so a list mixing types keeps each type on the wire; any other
        // element gets the default handling.
        xstream.registerConverter(new CollectionConverter(xstream.getMapper()) {
            @Override
            protected void writeCompleteItem(Object item, MarshallingContext context, HierarchicalStreamWriter writer) {
                if (item instanceof ConfigurationItem) {
                    writer.startNode(((ConfigurationItem) item).getType().toString());
                    context.convertAnother(item);
                    writer.endNode();
                } else {
                    super.writeCompleteItem(item, context, writer);
                }
            }
        });
        // Reading passes the element text to DateTime's constructor; writing uses the inherited
        // toString, which Joda renders as ISO 8601, so both directions agree.
        xstream.registerConverter(new AbstractSingleValueConverter() {
            @Override
            public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
                return type == DateTime.class;
            }

            @Override
            public Object fromString(String str) {
                return new DateTime(str);
            }
        });
        // An id is written only as two attributes with no child nodes, e.g. <ci ref="a/b"
        // type="x.Y"/>, and reading builds it back from the same two attributes.
        xstream.registerConverter(new Converter() {
            @Override
            public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
                return type == ConfigurationItemId.class;
            }

            @Override
            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                writer.addAttribute("ref", ((ConfigurationItemId) source).getId());
                writer.addAttribute("type", ((ConfigurationItemId) source).getType().toString());
            }

            @Override
            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                return new ConfigurationItemId(reader.getAttribute("ref"), Type.valueOf(reader.getAttribute("type")));
            }
        });
        // Lets an element named after a type, as the collection converter and writeTo produce,
        // read back into that type's class.
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            xstream.alias(descriptor.getType().toString(), descriptor.getClazz());
        }
        // Each class annotated with XStreamProvider gives a tag alias and is itself registered as
        // a converter, so it must implement Converter and have an accessible no-argument
        // constructor, or this constructor throws. These are registered after the converters above
        // at the same priority, so XStream tries them first.
        for (Class<?> converter : Scannit.getInstance().getTypesAnnotatedWith(XStreamProvider.class)) {
            XStreamProvider annotation = converter.getAnnotation(XStreamProvider.class);
            xstream.alias(annotation.tagName(), annotation.readable());
            xstream.registerConverter((Converter) converter.newInstance());
        }
        // "ci" is the element that the ConfigurationItemId converter above fills with its ref and
        // type attributes.
        xstream.alias("ci", ConfigurationItemId.class);
        xstream.alias("revision", Revision.class);
        xstream.alias("comparison", Comparison.class);
        xstream.alias("permission", Permission.class);
        xstream.alias("role", Role.class);
        xstream.alias("rolePermissions", RolePermissions.class);
        xstream.alias("rolePrincipals", RolePrincipals.class);
        xstream.alias("server-info", ServerInfo.class);
        xstream.alias("plugin-info", ServerPluginInfo.class);
        xstream.alias("server-state", ServerState.class);
    }

    /**
     * Accepts every Java type; only the application/xml media type from the class annotations
     * limits which bodies reach this reader.
     */
    @Override
    public boolean isReadable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    /**
     * A body XStream cannot read is a bad request, unless reading it failed on a rule of our own.
     */
    @Override
    public Object readFrom(Class<Object> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
        try {
            // Decodes the body as UTF-8, whatever charset the request declares.
            return xstream.fromXML(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
        } catch (XStreamException e) {
            // A DeployitException that XStream wrapped, e.g. a NotFoundException thrown inside a
            // converter, reaches the caller unchanged instead of becoming an argument error.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof DeployitException) {
                    throw (DeployitException) cause;
                }
            }
            throw new Checks.IncorrectArgumentException("Cannot read the XML body: %s", e.getMessage());
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return true;
    }

    @Override
    public long getSize(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) {
        // Encodes as UTF-8; the writer is flushed at the end but not closed, which leaves the
        // entity stream to the container.
        PrettyPrintWriter writer = new PrettyPrintWriter(new OutputStreamWriter(entityStream, StandardCharsets.UTF_8));
        // A top-level item skips xstream.marshal so that its root element is named after its Type,
        // as inside collections; the converter gets a null context on this path.
        if (o instanceof ConfigurationItem) {
            writer.startNode(((ConfigurationItem) o).getType().toString());
            ciConverter.marshal(o, writer, null);
            writer.endNode();
        } else {
            xstream.marshal(o, writer);
        }
        // Without this, output held in the writer's buffers might never reach the entity stream.
        writer.flush();
    }
}
