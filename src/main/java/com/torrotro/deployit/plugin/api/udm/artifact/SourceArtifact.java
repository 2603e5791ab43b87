/*
 * An Artifact with nothing added; FolderArtifact extends it.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

public class SourceArtifact extends Artifact {
}
