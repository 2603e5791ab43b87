package com.torrotro.deployit.core.api;

import com.torrotro.deployit.repository.WorkDir;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/internal/download")
public interface DownloadService {

    @GET
    @Path("{downloadkey}")
    Response download(@PathParam("downloadkey") String downloadKey);

    /**
     * Registers a file for one download and gives its key; the work dir is deleted once it streamed.
     */
    String register(File file, WorkDir workDir, String contentType);
}
