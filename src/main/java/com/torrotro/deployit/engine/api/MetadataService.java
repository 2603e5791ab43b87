/*
 * Read-only REST interface under /metadata answering in XML: all type descriptors, one descriptor
 * by type name, the permissions and the orchestrator names.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/metadata")
@Produces(MediaType.APPLICATION_XML)
public interface MetadataService {

    @GET
    @Path("type")
    List<Descriptor> listDescriptors();

    /**
     * JAX-RS turns the path segment into a Type before the call.
     */
    @GET
    @Path("type/{typeName}")
    Descriptor findDescriptor(@PathParam("typeName") Type type);

    @GET
    @Path("permissions")
    List<Permission> listPermissions();

    @GET
    @Path("orchestrators")
    List<String> listOrchestrators();
}
