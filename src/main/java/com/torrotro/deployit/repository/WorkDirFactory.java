/*
 * Hands out a WorkDir on a newly created temp directory whose name begins with the prefix, and
 * turns an IOException into an unchecked IllegalStateException.
 */
package com.torrotro.deployit.repository;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.stereotype.Component;

@Component
public class WorkDirFactory {

    /**
     * A fresh directory in the system temp directory.
     */
    public WorkDir newWorkDir(String prefix) {
        try {
            return new WorkDir(Files.createTempDirectory(prefix).toFile());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a work dir", e);
        }
    }
}
