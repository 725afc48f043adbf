/*
 * Stand-in for the PLM platform's fetch query: the ids to fetch and the attributes to select.
 */
package com.lanvebex.federated_search.fetch_utils;

import java.util.List;

public class FetchQueryParam {
    private String label;
    private List<String> resourceID;
    private List<String> selectPredicate;
    private boolean withNLS;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setResourceID(List<String> resourceID) {
        this.resourceID = resourceID;
    }

    public List<String> getResourceID() {
        return resourceID;
    }

    public void setSelectPredicate(List<String> selectPredicate) {
        this.selectPredicate = selectPredicate;
    }

    public List<String> getSelectPredicate() {
        return selectPredicate;
    }

    public void setWithNLS(boolean withNLS) {
        this.withNLS = withNLS;
    }
}
