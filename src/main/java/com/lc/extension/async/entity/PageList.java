/*
 * Holds one page of rows and the total count across all pages. DbmsAsyncStoragePolicy.page fills
 * total from a COUNT query and list from the same filters with limit and offset applied.
 */
package com.lc.extension.async.entity;

import java.util.List;

/**
 * 分页结果
 */
public class PageList<T> {

    /**
     * 当前页数据
     */
    private List<T> list;

    /**
     * 总数
     */
    private Long total;

    //region     ****************************** get set ******************************

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    //endregion

}
