/*
 * Computes the SHA-1 hex checksum of an artifact's content and stores it in the artifact's
 * checksum property. When the artifact has no local file, the content at its fileUri is first
 * copied into a new work-directory file made under the name "fetched". The artifact's own file
 * property is not changed by the fetch.
 */
package com.torrotro.xlplatform.artifact;

import com.google.common.hash.Hashing;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.local.LocalFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Sets an artifact's SHA-1 checksum, of its file or, when it has none, of the content of its fileUri.
 */
public class ArtifactEnricher {

    private final Artifact artifact;
    private final WorkDir workDir;

    public ArtifactEnricher(Artifact artifact, WorkDir workDir) {
        this.artifact = artifact;
        this.workDir = workDir;
    }

    @SuppressWarnings("deprecation")
    public void enrich() {
        LocalFile file = artifact.getFile() != null ? artifact.getFile() : fetch(artifact.getFileUri());
        try {
            artifact.setProperty("checksum", com.google.common.io.Files.asByteSource(file.getFile()).hash(Hashing.sha1()).toString());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private LocalFile fetch(String fileUri) {
        LocalFile target = workDir.newFile("fetched");
        try (InputStream in = URI.create(fileUri).toURL().openStream()) {
            // REPLACE_EXISTING keeps the copy from failing when a file already sits at the target
            // path.
            Files.copy(in, target.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (IOException | IllegalArgumentException e) {
            throw new Checks.IncorrectArgumentException("Cannot fetch [%s] of artifact [%s]: %s", fileUri, artifact.getId(), e.getMessage());
        }
    }
}
