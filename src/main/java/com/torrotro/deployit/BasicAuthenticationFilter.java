/*
 * Guards every request of the HTTP context it is added to. doFilter asks authenticate for a user
 * name from the Authorization header, then either answers 401 at once or runs the rest of the
 * chain with that name set as the Spring Security authentication. Passwords come from the
 * Properties given at construction and are looked up on each request as user.NAME keys.
 */
package com.torrotro.deployit;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Lets a request through only with the HTTP Basic credentials of a user configured as
 * user.NAME=PASSWORD; the user is the request's Authentication until it is answered.
 */
public class BasicAuthenticationFilter extends Filter {

    private final Properties configuration;

    public BasicAuthenticationFilter(Properties configuration) {
        this.configuration = configuration;
    }

    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        // A missing, malformed or wrong header ends here. The challenge header makes clients
        // prompt and retry, and -1 sends no body.
        if (user == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"deployit\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, Collections.<GrantedAuthority>emptyList()));
        // The context is cleared in finally because the server's pooled threads serve later
        // requests, which would otherwise inherit this user.
        try {
            chain.doFilter(exchange);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        // For a decoded admin:secret the colon is at 5, so the user is admin and user.admin must
        // equal secret. Without a colon the name is empty and the whole text is compared as the
        // password.
        String user = colon < 0 ? "" : credentials.substring(0, colon);
        String password = configuration.getProperty("user." + user);
        return password != null && password.equals(credentials.substring(colon + 1)) ? user : null;
    }

    @Override
    public String description() {
        return "HTTP Basic authentication";
    }
}
