/*
 * An immutable record that HistoryService creates each time RepositoryService stores an item. It
 * keeps the item reference it is given, the same object store puts in the repository, so later
 * changes to that object show here too.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import org.joda.time.DateTime;

/**
 * An item as it was stored at a time, by a user.
 */
public class ConfigurationItemRevision {

    /**
     * Numbered per id as 1.0, 2.0 and so on.
     */
    private final String revisionId;
    private final DateTime createdAt;
    private final String username;
    private final ConfigurationItem configurationItem;

    public ConfigurationItemRevision(String revisionId, DateTime createdAt, String username, ConfigurationItem configurationItem) {
        this.revisionId = revisionId;
        this.createdAt = createdAt;
        this.username = username;
        this.configurationItem = configurationItem;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }
}
