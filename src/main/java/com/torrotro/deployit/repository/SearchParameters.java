/*
 * Adds a depth setting to the API search parameters. The copy constructor takes all eight filter
 * and paging values from an API instance, and depth stays 0 until setDepth.
 */
package com.torrotro.deployit.repository;

public class SearchParameters extends com.torrotro.deployit.plugin.api.services.SearchParameters {

    private int depth;

    public SearchParameters() {
    }

    public SearchParameters(com.torrotro.deployit.plugin.api.services.SearchParameters params) {
        setType(params.getType());
        setParent(params.getParent());
        setAncestor(params.getAncestor());
        setName(params.getName());
        setBefore(params.getBefore());
        setAfter(params.getAfter());
        setPage(params.getPage());
        setResultsPerPage(params.getResultsPerPage());
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
