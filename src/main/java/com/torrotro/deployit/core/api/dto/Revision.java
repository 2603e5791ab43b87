/*
 * Immutable value of one revision of an item: its id, creation time and user name, all set once by
 * the constructor.
 */
package com.torrotro.deployit.core.api.dto;

import org.joda.time.DateTime;

public class Revision {

    private final String revisionId;
    private final DateTime createdAt;
    private final String username;

    public Revision(String revisionId, DateTime createdAt, String username) {
        this.revisionId = revisionId;
        this.createdAt = createdAt;
        this.username = username;
    }
}
