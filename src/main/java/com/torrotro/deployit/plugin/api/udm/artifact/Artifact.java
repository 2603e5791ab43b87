/*
 * An item that carries a local file, which RepositoryService copies into its repository directory
 * on store and hands on to the new item when relocating.
 */
package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.local.LocalFile;

public abstract class Artifact extends BaseConfigurationItem {

    private LocalFile file;

    public LocalFile getFile() {
        return file;
    }

    public void setFile(LocalFile file) {
        this.file = file;
    }

    /**
     * Read from the generic property values, so it is null until set.
     */
    public String getFileUri() {
        return (String) getProperty("fileUri");
    }
}
