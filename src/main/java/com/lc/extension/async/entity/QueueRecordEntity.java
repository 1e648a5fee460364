/*
 * One queued task row. BeanPropertyRowMapper and the bean parameter sources in
 * DbmsAsyncStoragePolicy match its property names to the record table's snake_case columns and to
 * the joined param column, so renaming a property breaks that mapping.
 */
package com.lc.extension.async.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 队列数据记录
 */
public class QueueRecordEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private String id;

    /**
     * 应用名称
     */
    private String applicationName;

    /**
     * 处理器唯一标识
     */
    private String uniqueHandlerKey;

    /**
     * 业务标识
     */
    private String bizId;

    /**
     * 执行所需令牌数
     */
    private Integer permitAmount = 1;

    /**
     * 读取重试次数
     */
    private Integer readRetryTimes;

    /**
     * 执行重试次数
     */
    private Integer execRetryTimes;

    /**
     * 状态，见 AsyncStatus
     */
    private String status;

    /**
     * 执行结果原因
     */
    private String cause;

    /**
     * 创建（计划执行）时间
     */
    private LocalDateTime createTime;

    /**
     * 任务参数，存于参数存储
     */
    private String param;

    //region     ****************************** get set ******************************

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // On insert, a blank id is replaced with a fresh UUID. The same id keys both the record
        // row and its parameter row.
        this.id = id;
    }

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

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public Integer getPermitAmount() {
        return permitAmount;
    }

    public void setPermitAmount(Integer permitAmount) {
        this.permitAmount = permitAmount;
    }

    public Integer getReadRetryTimes() {
        return readRetryTimes;
    }

    public void setReadRetryTimes(Integer readRetryTimes) {
        this.readRetryTimes = readRetryTimes;
    }

    public Integer getExecRetryTimes() {
        return execRetryTimes;
    }

    public void setExecRetryTimes(Integer execRetryTimes) {
        this.execRetryTimes = execRetryTimes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // On insert, a blank status becomes PENDDING. recoverStatus later moves rows from the
        // statuses AsyncStatus.preStatus returns to a recovery status.
        this.status = status;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        // If null, it is set to the current time on insert. Queries filter and order on it, and
        // recovery only touches rows created before a given time.
        this.createTime = createTime;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        // Lives only in the parameter table, so it stays null when a query does not join that
        // table.
        this.param = param;
    }

    //endregion

}
