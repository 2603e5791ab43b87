/*
 * Maps every exception a resource throws to a response. An annotation on the exception or any of
 * its causes chooses the status, and a WebApplicationException keeps its own response. Only the
 * remaining exceptions are logged and answered with 500.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Answers an exception, or the exception it was caused by, whose class carries HttpResponseCodeResult
 * with that status and its message; anything else with 500.
 */
@Provider
@Component
public class DeployitExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger logger = LoggerFactory.getLogger(DeployitExceptionMapper.class);

    @Override
    public Response toResponse(Exception exception) {
        // The first annotated class on the chain wins, so a plain exception caused by
        // IncorrectArgumentException answers 400 with the inner message.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            HttpResponseCodeResult result = cause.getClass().getAnnotation(HttpResponseCodeResult.class);
            if (result != null) {
                return Response.status(result.statusCode()).entity(cause.getMessage()).type(MediaType.TEXT_PLAIN).build();
            }
        }
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }
        logger.error("Request failed", exception);
        // String.valueOf turns a null message into the text null.
        return Response.serverError().entity(String.valueOf(exception.getMessage())).type(MediaType.TEXT_PLAIN).build();
    }
}
