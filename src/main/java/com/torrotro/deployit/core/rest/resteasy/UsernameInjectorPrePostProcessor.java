/*
 * Puts the authenticated user's name into the SLF4J MDC under "username" before a resource method
 * runs, so log lines written on that thread carry it. The key is removed after the response. The
 * static cleanup lets code outside the interceptor chain clear the same key.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.security.Permissions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.annotations.interception.ServerInterceptor;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.core.ServerResponse;
import org.jboss.resteasy.spi.Failure;
import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.interception.PostProcessInterceptor;
import org.jboss.resteasy.spi.interception.PreProcessInterceptor;
import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Provider
@Component
@ServerInterceptor
public class UsernameInjectorPrePostProcessor implements PreProcessInterceptor, PostProcessInterceptor {

    public static final String MDC_KEY_USERNAME = "username";

    @Override
    public void postProcess(ServerResponse response) {
        cleanup();
    }

    public static void cleanup() {
        MDC.remove(MDC_KEY_USERNAME);
    }

    @Override
    public ServerResponse preProcess(HttpRequest request, ResourceMethodInvoker method) throws Failure, WebApplicationException {
        Authentication authentication = Permissions.getAuthentication();
        // Without an authentication the key is left unset, so log lines show no username rather
        // than a made-up one. Returning null lets the request go on to the resource method.
        if (authentication != null) {
            MDC.put(MDC_KEY_USERNAME, authentication.getName());
        }

        return null;
    }
}
