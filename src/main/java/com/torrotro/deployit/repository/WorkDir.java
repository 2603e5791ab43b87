/*
 * Wraps one directory: newFile names a file inside it, and delete removes the whole tree,
 * returning quietly when the directory is already gone.
 */
package com.torrotro.deployit.repository;

import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A temporary directory of its own; delete() removes it with everything in it.
 */
public class WorkDir {

    private final File dir;

    public WorkDir(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }

    public LocalFile newFile(String name) {
        return new LocalFile(new File(dir, name));
    }

    public void delete() {
        if (!dir.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse path order puts each entry before the directory that holds it, since a
            // child's path extends its parent's; Files.delete refuses a non-empty directory.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete work dir " + dir, e);
        }
    }
}
