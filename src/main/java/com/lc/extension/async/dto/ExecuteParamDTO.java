/*
 * Carries what one execution of a queued task needs: the handler key, the action, the retry limit,
 * the removal flag and the queue record. It is a plain mutable holder with no validation, so the
 * caller fills every field it relies on.
 */
package com.lc.extension.async.dto;

import com.lc.extension.async.entity.QueueRecordEntity;

public class ExecuteParamDTO {

    /**
     * 处理器唯一标识
     */
    private String uniqueHandlerKey;

    /**
     * 任务行为
     */
    private String action;

    /**
     * 任务执行最大重试次数
     */
    private Integer execRetry;

    /**
     * 完成或跳过任务，自动移除队列数据
     */
    private Boolean queueDataRemovable;

    /**
     * 队列记录对象
     */
    private QueueRecordEntity ueueRecordEntity;

    //region     ****************************** get set ******************************

    public String getUniqueHandlerKey() {
        return uniqueHandlerKey;
    }

    public void setUniqueHandlerKey(String uniqueHandlerKey) {
        this.uniqueHandlerKey = uniqueHandlerKey;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * This field is boxed and stays null until set. AsyncConfig keeps its own defaults of the same
     * names (3 retries and removal true), which are not applied here.
     */
    public Integer getExecRetry() {
        return execRetry;
    }

    public void setExecRetry(Integer execRetry) {
        this.execRetry = execRetry;
    }

    public Boolean getQueueDataRemovable() {
        return queueDataRemovable;
    }

    public void setQueueDataRemovable(Boolean queueDataRemovable) {
        this.queueDataRemovable = queueDataRemovable;
    }

    public QueueRecordEntity getUeueRecordEntity() {
        return ueueRecordEntity;
    }

    public void setUeueRecordEntity(QueueRecordEntity ueueRecordEntity) {
        this.ueueRecordEntity = ueueRecordEntity;
    }

    //endregion

}
