/*
 * Collects the absolute, normalized paths of the files of artifacts among current repository items
 * and all history revisions. It then walks the repository directory tree and deletes each regular
 * file not in that set. Nothing happens when the configured path is not an existing directory. An
 * I/O failure stops the run with IllegalStateException, and files deleted before it stay deleted.
 */
package com.torrotro.deployit.service.gc;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.repository.ConfigurationItemRevision;
import com.torrotro.deployit.repository.HistoryService;
import com.torrotro.deployit.repository.RepositoryService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Deletes the artifact files in the repository directory that no current item or revision refers to.
 */
@Component
public class GarbageCollectionService {

    private static final Logger logger = LoggerFactory.getLogger(GarbageCollectionService.class);

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private HistoryService historyService;

    @Value("#{serverConfiguration.repositoryDir}")
    private String repositoryDir;

    public void runGarbageCollector() {
        Set<Path> referenced = new HashSet<Path>();
        for (ConfigurationItem ci : repositoryService.getAll()) {
            addFile(ci, referenced);
        }
        // Revisions are included so that a file referenced only by an older revision survives
        // after the current item changes.
        for (ConfigurationItemRevision revision : historyService.getAllRevisions()) {
            addFile(revision.getConfigurationItem(), referenced);
        }
        File dir = new File(repositoryDir);
        if (!dir.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Collecting into a list first finishes the walk before any file is deleted.
            List<Path> files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : files) {
                // Both sides are absolute and normalized, so a relative repositoryDir or a path
                // with dot segments still matches the stored reference.
                if (!referenced.contains(file.toAbsolutePath().normalize())) {
                    logger.info("Deleting unreferenced artifact file {}", file);
                    Files.delete(file);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot collect the garbage in " + dir, e);
        }
    }

    private static void addFile(ConfigurationItem ci, Set<Path> referenced) {
        if (ci instanceof Artifact && ((Artifact) ci).getFile() != null) {
            referenced.add(((Artifact) ci).getFile().getFile().toPath().toAbsolutePath().normalize());
        }
    }
}
