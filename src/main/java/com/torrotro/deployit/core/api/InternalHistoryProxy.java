/*
 * JAX-RS contract for reading an item's history as XML: its list of revisions, one item as of a
 * named revision, and a comparison of several revisions.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/internal/history")
@Produces(MediaType.APPLICATION_XML)
public interface InternalHistoryProxy {

    @GET
    @Path("revisions/{ID:.+}")
    List<Revision> readRevisions(@PathParam("ID") String id);

    @GET
    @Path("revision/{ID:.+}")
    ConfigurationItem readRevision(@PathParam("ID") String id, @QueryParam("revision") String revisionName);

    /**
     * The {ID:.+} pattern lets the id span slashes. The revision parameter may repeat in the
     * query, one value per revision to compare.
     */
    @GET
    @Path("compare/{ID:.+}")
    Comparison compare(@PathParam("ID") String id, @QueryParam("revision") List<String> revisionNames);
}
