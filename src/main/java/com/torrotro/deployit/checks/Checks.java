/*
 * Precondition helpers that all fail with IncorrectArgumentException. Its annotation marks it for
 * HTTP 400, so a failed check reaches the client as a client error.
 */
package com.torrotro.deployit.checks;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

public class Checks {

    public static void checkArgument(boolean condition, String messageFormat, Object... args) {
        if (!condition) {
            throw new IncorrectArgumentException(messageFormat, args);
        }
    }

    public static void checkTrue(boolean condition, String messageFormat, Object... args) {
        checkArgument(condition, messageFormat, args);
    }

    /**
     * Returns the value so it can be used inline; a null fails with the format %s is null and the
     * given name as its argument.
     */
    public static <T> T checkNotNull(T value, String name) {
        checkArgument(value != null, "%s is null", name);
        return value;
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class IncorrectArgumentException extends DeployitException {
        public IncorrectArgumentException(String messageFormat, Object... args) {
            super(messageFormat, args);
        }
    }
}
