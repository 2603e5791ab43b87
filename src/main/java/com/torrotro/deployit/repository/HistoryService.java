/*
 * Keeps an in-memory list of revisions per item id in a multimap. RepositoryService calls the
 * package-private addRevision from store, and every method locks the service, so numbering and
 * reads stay consistent. Deleting or relocating an item adds or removes no revision, so a
 * re-created id continues its numbering.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * The revisions of each id: 1.0, 2.0, ... in the order they were stored.
 */
@Component
public class HistoryService {

    private final ListMultimap<String, ConfigurationItemRevision> revisions = ArrayListMultimap.create();

    synchronized void addRevision(ConfigurationItem ci, String username) {
        // The multimap's list view for the id, empty when the id is new; adding to it files the
        // revision under that id.
        List<ConfigurationItemRevision> ofId = revisions.get(ci.getId());
        // The number is the count of earlier revisions plus one, so the third store of an id gives
        // 3.0.
        ofId.add(new ConfigurationItemRevision((ofId.size() + 1) + ".0", new DateTime(), username, ci));
    }

    public synchronized List<ConfigurationItemRevision> getVersionRevisions(String id) {
        // A copy, so callers can iterate while revisions are added; empty for an unknown id.
        return Lists.newArrayList(revisions.get(id));
    }

    public synchronized ConfigurationItem readRevision(String id, String revisionName) {
        for (ConfigurationItemRevision revision : revisions.get(id)) {
            if (revision.getRevisionId().equals(revisionName)) {
                return revision.getConfigurationItem();
            }
        }
        // Reached when the id has no revisions or none carries that name.
        throw new NotFoundException("Revision [%s] of [%s] not found", revisionName, id);
    }

    public synchronized List<ConfigurationItemRevision> getAllRevisions() {
        return Lists.newArrayList(revisions.values());
    }
}
