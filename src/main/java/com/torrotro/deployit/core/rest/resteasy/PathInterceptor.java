/*
 * Stores the path of the request being handled in a thread-local, so code running on the same
 * thread during the resource method can read it through PATH. preProcess sets it and postProcess
 * removes it, so a pooled thread does not keep the previous request's path. Returning null lets
 * RESTEasy go on to the resource method.
 */
package com.torrotro.deployit.core.rest.resteasy;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.interception.PostProcessInterceptor;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;
import org.springframework.stereotype.Component;

@ServerInterceptor
@Component
@Provider
public class PathInterceptor implements PreProcessInterceptor, PostProcessInterceptor {

    public static final ThreadLocal<String> PATH = new ThreadLocal<String>();

    @Override
    public ServerResponse preProcess(HttpRequest request, ResourceMethodInvoker method) throws Failure, WebApplicationException {
        PATH.set(request.getUri().getPath());
        return null;
    }

    @Override
    public void postProcess(ServerResponse response) {
        PATH.remove();
    }
}
