/*
 * Wraps a java.io.File and opens plain streams on it; the caller must close each stream. The
 * output stream truncates an existing file, and both throw FileNotFoundException when the file
 * cannot be opened.
 */
package com.torrotro.overthere.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file on this machine.
 */
public class LocalFile {

    private final File file;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
