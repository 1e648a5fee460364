/*
 * Carries the filters and paging for queue record queries. The storage policy turns each non-blank
 * string and each non-null date into an AND condition, and derives the row offset from pageNum and
 * pageSize.
 */
package com.lc.extension.async.entity;

import java.util.Date;

/**
 * 队列数据查询条件
 */
public class QueryVO {

    /**
     * 应用名称
     */
    private String applicationName;

    /**
     * 处理器唯一标识
     */
    private String uniqueHandlerKey;

    /**
     * 状态，见 AsyncStatus
     */
    private String status;

    /**
     * 创建时间-开始（不含），为空时不限
     */
    private Date start;

    /**
     * 创建时间-结束（含），为空时不限
     */
    private Date end;

    /**
     * 页码，从 1 开始
     */
    private Integer pageNum = 1;

    /**
     * 每页大小
     */
    private Integer pageSize = 10;

    //region     ****************************** get set ******************************

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getUniqueHandlerKey() {
        return uniqueHandlerKey;
    }

    public void setUniqueHandlerKey(String uniqueHandlerKey) {
        this.uniqueHandlerKey = uniqueHandlerKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        // The offset is computed as (pageNum - 1) * pageSize, so pageNum 3 with pageSize 10 skips
        // 20 rows. A null pageNum or pageSize fails on unboxing when the offset is computed.
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        // Bound as the SQL LIMIT, so 10 returns at most ten rows per call.
        this.pageSize = pageSize;
    }

    //endregion

}
