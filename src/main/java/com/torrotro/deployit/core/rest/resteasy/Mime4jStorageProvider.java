/*
 * Gives mime4j file-backed storage for message parts. createStorageOutputStream makes a temporary
 * file in the configured directory, or the default temporary directory when none is given, and
 * streams the written bytes into it. When mime4j turns that stream into Storage, a Mime4jTempFile
 * wraps the file and registers itself with TemporaryFiles. Each input stream it hands out is
 * tracked, and the file is removed only once all of those streams are closed. Setting the file
 * reference to null marks a successful delete and makes later reads fail.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.io.TemporaryFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.james.mime4j.storage.AbstractStorageProvider;
import org.apache.james.mime4j.storage.Storage;
import org.apache.james.mime4j.storage.StorageOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mime4jStorageProvider extends AbstractStorageProvider {

    private static final String DEFAULT_PREFIX = "m4j";

    private final String prefix;

    private final String suffix;

    private final File directory;

    private static final Logger logger = LoggerFactory.getLogger(Mime4jStorageProvider.class);


    public Mime4jStorageProvider() {
        this(DEFAULT_PREFIX, null, null);
    }

    public Mime4jStorageProvider(File directory) {
        this(DEFAULT_PREFIX, null, directory);
    }

    /**
     * The three-character prefix minimum is the same rule File.createTempFile enforces, so a bad
     * prefix fails here at construction rather than on first use. A missing directory is created
     * with its parents; if it exists as a plain file or cannot be made, the constructor throws.
     */
    public Mime4jStorageProvider(String prefix, String suffix, File directory) {
        if (prefix == null || prefix.length() < 3) {
            throw new IllegalArgumentException("invalid prefix");
        }
        if (directory != null) {
            if (!directory.isDirectory()) {
                if (!directory.mkdirs()) {
                    throw new IllegalArgumentException("invalid directory");
                }
            }
        }
        this.prefix = prefix;
        this.suffix = suffix;
        this.directory = directory;
    }

    public StorageOutputStream createStorageOutputStream() throws IOException {
        // A null suffix makes createTempFile use ".tmp", and a null directory places the file in
        // the system temporary directory.
        File file = File.createTempFile(prefix, suffix, directory);
        // This is a fallback for a file that is never deleted explicitly: the JVM removes it on
        // normal exit.
        file.deleteOnExit();
        return new TempFileStorageOutputStream(file);
    }

    /**
     * Writes the part straight to the temporary file; toStorage0 hands the same file to a
     * Mime4jTempFile, which then owns its deletion.
     */
    private static final class TempFileStorageOutputStream extends StorageOutputStream {

        private File file;

        private OutputStream out;

        public TempFileStorageOutputStream(File file) throws IOException {
            this.file = file;
            out = new FileOutputStream(file);
        }

        @Override
        public void close() throws IOException {
            super.close();
            out.close();
        }

        protected void write0(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
        }

        protected Storage toStorage0() throws IOException {
            return new Mime4jTempFile(file);
        }

    }

    public static final class Mime4jTempFile implements Storage, TemporaryFiles.TemporaryFile {

        private File file;
        /**
         * A stream stays in this set after it is closed; only deleteExplicitly empties it.
         * delete() checks every entry, so each stream ever opened must be closed first.
         */
        private Set<LoggingOpenCloseStream> streamsOpened = Sets.newHashSet();

        public Mime4jTempFile(File file) {
            this.file = file;
            TemporaryFiles.register(this);
            logger.debug("Registered temporary file: {}", this);
        }

        /**
         * Does nothing once the file is gone. If any tracked stream is still open it returns
         * without deleting, so a later call must retry.
         */
        public void delete() {
            if (file == null) {
                return;
            }
            //can only really delete this file when *ALL* streams have been appropriately closed.
            for (LoggingOpenCloseStream loggingOpenCloseStream : streamsOpened) {
                if (!loggingOpenCloseStream.isClosed()) {
                    logger.debug("delete() called, but not deleting temporary file \"{}\" as not all streams are closed yet.", this);
                    return;
                }
            }


            logger.debug("Deleting temporary file: {}", this);
            // If File.delete fails, the reference is kept, so a later call can try again and
            // deleteExplicitly reports false.
            if (file != null && file.delete()) {
                file = null;
            }
        }

        public boolean deleteExplicitly() {
            // Closing each LoggingOpenCloseStream marks it closed. Clearing the set then lets
            // delete() reach the file instead of stopping at an open stream.
            for (InputStream inputStream : streamsOpened) {
                Closeables.closeQuietly(inputStream);
            }
            streamsOpened.clear();
            delete();
            // True only when the file was removed by this call or an earlier one.
            return file == null;
        }

        public InputStream getInputStream() throws IOException {
            // Once delete has succeeded, the null reference means no new reader can be opened.
            if (file == null) {
                throw new IllegalStateException("temporary file has been deleted.");
            }
            LoggingOpenCloseStream bufferedInputStream = new LoggingOpenCloseStream(new BufferedInputStream(new FileInputStream(file)));
            streamsOpened.add(bufferedInputStream);
            logger.debug("Returning input stream for file: {}", this);
            return bufferedInputStream;
        }

        @Override
        public String toString() {
            return "Mime4jTempFile[" + (file == null ? null : file.toString()) + "]";
        }

        private class LoggingOpenCloseStream extends BufferedInputStream {

            /**
             * The flag that delete() reads to decide whether this reader still holds the file
             * open.
             */
            private AtomicBoolean closed = new AtomicBoolean(false);

            public LoggingOpenCloseStream(InputStream in) {
                super(in);
            }

            @Override
            public void close() throws IOException {
                logger.debug("stream.close() for file {}", Mime4jTempFile.this);
                closed.set(true);
                super.close();
            }

            boolean isClosed() {
                return closed.get();
            }

        }

    }

}
