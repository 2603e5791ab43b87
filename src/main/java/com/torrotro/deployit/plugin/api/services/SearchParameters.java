/*
 * A mutable set of filters and paging settings for repository searches, with a plain getter and
 * setter per field; RepositoryService.list reads them through the repository subclass. Pages count
 * from zero: page 2 with 10 per page starts at the 21st match.
 */
package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Calendar;

/**
 * What to search the repository for; an unset filter does not limit the result. A page holds
 * resultsPerPage items, all of them when that is not positive.
 */
public class SearchParameters {

    private Type type;
    /**
     * Exact id of the direct parent, as Infrastructure/dir is for Infrastructure/dir/host.
     */
    private String parent;
    /**
     * Id prefix: matches every item below this id, but not the ancestor itself.
     */
    private String ancestor;
    /**
     * Pattern for the last id segment, where % matches any run of characters.
     */
    private String name;
    /**
     * Strict bounds on the last modification time, here and in after.
     */
    private Calendar before;
    private Calendar after;
    private long page;
    private long resultsPerPage = -1;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getAncestor() {
        return ancestor;
    }

    public void setAncestor(String ancestor) {
        this.ancestor = ancestor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Calendar getBefore() {
        return before;
    }

    public void setBefore(Calendar before) {
        this.before = before;
    }

    public Calendar getAfter() {
        return after;
    }

    public void setAfter(Calendar after) {
        this.after = after;
    }

    public long getPage() {
        return page;
    }

    public void setPage(long page) {
        this.page = page;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public void setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }
}
