/*
 * REST interface under /server for shutdown, starting and stopping maintenance, state, info,
 * logout, gc and license reload; every call that changes something uses POST.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ServerState;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/server")
@Produces(MediaType.APPLICATION_XML)
public interface ServerService {

    @POST
    @Path("shutdown")
    void shutdown();

    @POST
    @Path("maintenance/start")
    void startMaintenance();

    @POST
    @Path("maintenance/stop")
    void stopMaintenance();

    @GET
    @Path("state")
    ServerState getState();

    @GET
    @Path("info")
    ServerInfo getInfo();

    /**
     * Logout is a GET and returns no body.
     */
    @GET
    @Path("logout")
    void logout();

    @POST
    @Path("gc")
    void gc();

    @POST
    @Path("license/reload")
    void licenseReload();
}
