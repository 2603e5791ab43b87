/*
 * Groups the item, its file name and an open data stream, the form the multipart create and update
 * of the repository interface take.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

import java.io.InputStream;

/**
 * An artifact with the content of its file, as uploaded.
 */
public class ArtifactAndData {

    private final Artifact artifact;
    private final String filename;
    /**
     * Only a reference is held; nothing here reads or closes the stream.
     */
    private final InputStream dataInputStream;

    public ArtifactAndData(Artifact artifact, String filename, InputStream dataInputStream) {
        this.artifact = artifact;
        this.filename = filename;
        this.dataInputStream = dataInputStream;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public String getFilename() {
        return filename;
    }

    public InputStream getDataInputStream() {
        return dataInputStream;
    }
}
