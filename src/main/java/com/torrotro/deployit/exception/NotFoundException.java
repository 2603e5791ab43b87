/*
 * Exception answered with status 404; the annotation is inherited, so subclasses answer 404 too
 * unless they declare their own.
 */
package com.torrotro.deployit.exception;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    public NotFoundException(String messageFormat, Object... args) {
        super(messageFormat, args);
    }
}
