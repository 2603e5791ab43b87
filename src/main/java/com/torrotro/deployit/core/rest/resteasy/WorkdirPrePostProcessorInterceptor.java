/*
 * Sets up a working directory for requests whose resource class is annotated with Workdir. After
 * the response it clears both the TemporaryFiles registry, which Mime4jTempFile registers with,
 * and the workdir holder. The static cleanup runs the same teardown for callers outside the
 * interceptor chain.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.io.TemporaryFiles;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.interception.PostProcessInterceptor;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Provider
@Component
@ServerInterceptor
public class WorkdirPrePostProcessorInterceptor implements PreProcessInterceptor, PostProcessInterceptor {

    @Override
    public void postProcess(ServerResponse response) {
        cleanup();
    }

    public static void cleanup() {
        TemporaryFiles.clear();
        WorkdirHolder.clear();
    }

    @Override
    public ServerResponse preProcess(HttpRequest request, ResourceMethodInvoker method) throws Failure, WebApplicationException {
        // Only the class-level annotation is checked; an annotation on the resource method alone
        // does not create a workdir.
        if (method.getResourceClass().isAnnotationPresent(Workdir.class)) {
            logger.debug("Creating workdir for request...");
            WorkdirHolder.initWorkdir();
        }
        return null;
    }

    private static final Logger logger = LoggerFactory.getLogger(WorkdirPrePostProcessorInterceptor.class);

}
