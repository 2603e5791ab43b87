package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * An artifact whose file is a ZIP archive of a folder.
 */
public class FolderArtifact extends SourceArtifact {
}
