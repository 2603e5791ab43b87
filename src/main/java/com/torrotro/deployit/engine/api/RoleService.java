/*
 * REST interface under /security/role, answering in XML, that lists all roles, the caller's roles
 * or a user's roles, and creates, renames, deletes, assigns and unassigns roles.
 */
package com.torrotro.deployit.engine.api;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/security/role")
@Produces(MediaType.APPLICATION_XML)
public interface RoleService {

    @GET
    List<String> list();

    @GET
    @Path("roles")
    List<String> listMyRoles();

    @GET
    @Path("roles/{username}")
    List<String> listRoles(@PathParam("username") String username);

    /**
     * On {role} alone, PUT creates, POST renames to the newName query value and DELETE removes; a
     * principal segment turns PUT and DELETE into assign and unassign.
     */
    @PUT
    @Path("{role}")
    void create(@PathParam("role") String name);

    @PUT
    @Path("{role}/{principal}")
    void assign(@PathParam("role") String name, @PathParam("principal") String principal);

    @DELETE
    @Path("{role}/{principal}")
    void unassign(@PathParam("role") String name, @PathParam("principal") String principal);

    @POST
    @Path("{role}")
    void rename(@PathParam("role") String name, @QueryParam("newName") String newName);

    @DELETE
    @Path("{role}")
    void delete(@PathParam("role") String name);
}
