/*
 * Reads the authentication that Spring Security holds in the current thread's security context,
 * and the user name taken from it.
 */
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The user of the request this thread handles.
 */
public class Permissions {

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        // Returns null rather than failing when the context holds no authentication.
        return authentication == null ? null : authentication.getName();
    }
}
