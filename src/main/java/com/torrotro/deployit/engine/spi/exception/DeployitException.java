/*
 * Unchecked base exception that formats its message only when arguments are given, so "50%" passed
 * alone stays unchanged.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException(String messageFormat, Object... args) {
        super(args.length == 0 ? messageFormat : String.format(messageFormat, args));
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }
}
