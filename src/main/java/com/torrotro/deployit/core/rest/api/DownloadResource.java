/*
 * Hands out single-use keys for files and streams a file back when its key is presented. register
 * wraps the file, its work directory and content type in a Download, stores it in a cache under a
 * random key, and returns that key. download looks the key up, removes it from the cache, and
 * returns a response whose body copies the file and then deletes the work directory. A key must
 * therefore be registered first and claimed within five minutes of registering.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.booter.local.utils.Closeables;
import com.torrotro.deployit.core.api.DownloadService;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.WorkDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
public class DownloadResource implements DownloadService {

    private static final Logger logger = LoggerFactory.getLogger(DownloadResource.class);

    /**
     * Entries expire five minutes after they are put, after which download treats the key as
     * unknown.
     */
    private final Cache<String, Download> downloadCache =
        CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    @Override
    public Response download(@PathParam("downloadkey") String downloadKey) {
        final Download download = downloadCache.getIfPresent(downloadKey);
        if (download == null) {
            // An unknown, expired or already claimed key all end here alike.
            throw new NotFoundException("The download with key [%s] was not found.", downloadKey);
        }

        // The entry is removed before streaming starts, so a second request with the same key gets
        // NotFoundException.
        downloadCache.invalidate(downloadKey);

        logger.info("Going to stream download of [{}]", download.file);
        StreamingOutput output = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                InputStream is = null;
                try {
                    is = new FileInputStream(download.file);
                    ByteStreams.copy(is, output);
                } finally {
                    Closeables.closeQuietly(is);
                    download.workDir.delete();
                }
            }
        };
        return Response
            .ok(output, download.contentType)
            .header("Content-Disposition", String.format("attachment; filename=\"%s\"", download.file.getName()))
            .header("Content-Length", String.valueOf(download.file.length()))
            .build();
    }

    @Override
    public String register(File file, WorkDir workDir, String contentType) {
        Download download = new Download(file, workDir, contentType);
        logger.info("Registering download [{}] with key [{}]", download.file.getPath(), download.key);
        downloadCache.put(download.key, download);
        return download.key;
    }

    private static class Download {
        /**
         * Each Download gets a fresh random UUID when constructed, and that string is the cache
         * key returned by register.
         */
        private final String key = UUID.randomUUID().toString();
        private final File file;
        private final WorkDir workDir;
        private final String contentType;

        Download(File file, WorkDir workDir, String contentType) {
            this.file = file;
            this.workDir = workDir;
            this.contentType = contentType;
        }

    }
}
