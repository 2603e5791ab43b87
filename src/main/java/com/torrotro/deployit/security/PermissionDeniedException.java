/*
 * Exception for a refused permission, marked by its annotation with HTTP status 403; the message
 * format and arguments go unchanged to DeployitException.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    public PermissionDeniedException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
