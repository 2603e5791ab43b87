/*
 * JAX-RS contract, in XML both ways, for listing roles and for reading and writing two things:
 * which permissions each role has on an item, and which principals each role holds.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.security.Role;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/internal/security")
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public interface InternalSecurityProxy {

    @GET
    @Path("roles")
    List<Role> list();

    @GET
    @Path("permissions/{ID:.+}")
    List<RolePermissions> readRolePermissions(@PathParam("ID") String id);

    /**
     * The {ID:.+} pattern lets the id contain slashes, and the unannotated list is read from the
     * request body.
     */
    @PUT
    @Path("permissions/{ID:.+}")
    void writeRolePermissions(@PathParam("ID") String id, List<RolePermissions> permissions);

    @GET
    @Path("principals")
    List<RolePrincipals> readRolePrincipals();

    @PUT
    @Path("principals")
    void writeRolePrincipals(List<RolePrincipals> rolePrincipals);
}
