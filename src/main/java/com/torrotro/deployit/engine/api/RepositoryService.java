/*
 * REST interface under /repository for configuration items. It reads one item or a list, queries
 * ids, lists candidate values, creates, updates, moves, copies, renames, validates and deletes
 * items, and checks existence. Bodies are XML unless a method declares multipart form data.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;

@Path("/repository")
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public interface RepositoryService {

    /**
     * The .+ pattern lets an id span several path segments, so ci/Applications/app/1.0 passes
     * "Applications/app/1.0" as one id.
     */
    @GET
    @Path("ci/{ID:.+}")
    ConfigurationItem read(@PathParam("ID") String id);

    @POST
    @Path("cis/read")
    List<ConfigurationItem> read(List<String> ids);

    /**
     * Returns ids with types, not full items; a filter missing from the query string arrives as
     * null.
     */
    @GET
    @Path("query")
    List<ConfigurationItemId> query(@QueryParam("type") Type type, @QueryParam("parent") String parent, @QueryParam("ancestor") String ancestor,
                                    @QueryParam("namePattern") String namePattern, @QueryParam("lastModifiedBefore") DateTime lastModifiedBefore,
                                    @QueryParam("lastModifiedAfter") DateTime lastModifiedAfter, @DefaultValue("0") @QueryParam("page") long page,
                                    @DefaultValue("-1") @QueryParam("resultsPerPage") long resultPerPage);

    /**
     * Uses POST rather than GET because the item whose property is being filled travels in the
     * body next to the query parameters.
     */
    @POST
    @Path("candidate-values")
    List<ConfigurationItemId> candidateValues(@QueryParam("propertyName") String propertyName, @QueryParam("namePattern") String namePattern,
                                              @DefaultValue("0") @QueryParam("page") long page,
                                              @DefaultValue("-1") @QueryParam("resultsPerPage") long resultPerPage, ConfigurationItem ci);

    @POST
    @Path("ci/{ID:.+}")
    ConfigurationItem create(@PathParam("ID") String id, ConfigurationItem ci);

    /**
     * Same path and verb as the XML create; JAX-RS picks this one for a multipart request, because
     * this method's Consumes overrides the interface's.
     */
    @POST
    @Path("ci/{ID:.+}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    ConfigurationItem create(@PathParam("ID") String id, ArtifactAndData aad);

    @POST
    @Path("cis")
    List<ConfigurationItem> create(List<ConfigurationItem> cis);

    @PUT
    @Path("ci/{ID:.+}")
    ConfigurationItem update(@PathParam("ID") String id, ConfigurationItem ci);

    /**
     * Multipart twin of the XML update, chosen by the request's content type.
     */
    @PUT
    @Path("ci/{ID:.+}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    ConfigurationItem update(@PathParam("ID") String id, ArtifactAndData aad);

    @PUT
    @Path("cis")
    List<ConfigurationItem> update(List<ConfigurationItem> cis);

    @POST
    @Path("move/{ID:.+}")
    ConfigurationItem move(@PathParam("ID") String id, @QueryParam("to") String targetId);

    @POST
    @Path("copy/{ID:.+}")
    ConfigurationItem copy(@PathParam("ID") String id, @QueryParam("to") String targetId);

    @POST
    @Path("rename/{ID:.+}")
    ConfigurationItem rename(@PathParam("ID") String id, @QueryParam("newName") String targetName);

    @POST
    @Path("validate")
    List<ConfigurationItem> validate(List<ConfigurationItem> cis);

    @DELETE
    @Path("ci/{ID:.+}")
    void delete(@PathParam("ID") String id);

    /**
     * The bulk delete takes its ids from the body, so it uses POST on its own path rather than
     * DELETE.
     */
    @POST
    @Path("delete")
    void deleteList(List<String> ids);

    @GET
    @Path("exists/{ID:.+}")
    Boolean exists(@PathParam("ID") String id);
}
