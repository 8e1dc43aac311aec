/*
 * Response that carries a list of results and a total count for paging.
 */
package com.garralin.ime.core.domain;

import java.util.List;

/**
 * 带结果列表的接口响应
 */
public class BaseResultsResponse extends BaseResponse {

    private List<?> results;

    private int totalCount;

    public List<?> getResults() {
        return results;
    }

    public void setResults(List<?> results) {
        this.results = results;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Set independently of results, so it can exceed the list size when results hold only one
     * page.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
