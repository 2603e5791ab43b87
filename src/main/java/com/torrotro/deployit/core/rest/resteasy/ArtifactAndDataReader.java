/*
 * Turns a multipart upload into an ArtifactAndData. readFrom first lets the standard multipart
 * reader split the body, then reads part one as an XML-bound item and takes part two's stream and
 * file name. Any other part count, or a first part that is not an Artifact, fails through
 * checkArgument and is answered with 400.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * Reads an upload of two parts: the artifact's XML, then its file.
 */
@Provider
@Component
@Consumes(MediaType.MULTIPART_FORM_DATA)
public class ArtifactAndDataReader implements MessageBodyReader<ArtifactAndData> {

    /**
     * For form-data; name="file"; filename="app.war" the group is app.war. Quotes are optional,
     * and the name ends at a quote or a semicolon.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]*)");

    @Context
    private Providers providers;

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == ArtifactAndData.class;
    }

    @Override
    public ArtifactAndData readFrom(Class<ArtifactAndData> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                    MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // The injected Providers supply the framework's multipart reader, so the body is parsed
        // the same way a MultipartInput parameter would be.
        MultipartInput input = providers.getMessageBodyReader(MultipartInput.class, MultipartInput.class, annotations, mediaType)
                .readFrom(MultipartInput.class, MultipartInput.class, annotations, mediaType, httpHeaders, entityStream);
        List<InputPart> parts = input.getParts();
        checkArgument(parts.size() == 2, "Expected two parts, the artifact's XML and its file, but got %s", parts.size());
        // The part's type is overridden so that the XML reader reads the body, whatever type the
        // client sent.
        parts.get(0).setMediaType(MediaType.APPLICATION_XML_TYPE);
        Object artifact = parts.get(0).getBody(Object.class, Object.class);
        checkArgument(artifact instanceof Artifact, "The first part is not an artifact");
        // String.valueOf turns a missing header into the text null, which does not match, so the
        // file name becomes null instead of failing.
        Matcher filename = FILENAME.matcher(String.valueOf(parts.get(1).getHeaders().getFirst("Content-Disposition")));
        return new ArtifactAndData((Artifact) artifact, filename.find() ? filename.group(1) : null, parts.get(1).getBody(InputStream.class, InputStream.class));
    }
}
