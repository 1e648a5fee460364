/*
 * Groups the inputs of a read pass for one handler: callbacks for stamping written data and for
 * retrying reads, the batch size, a log label, and a start and end time window. The fields are
 * plain mutable state with no checks, so the caller sets every value it needs before handing the
 * object on.
 */
package com.lc.extension.async.dto;

import com.lc.extension.async.function.ReadRetryExecution;
import com.lc.extension.async.function.SetTimestampExecution;

import java.util.Date;

public class PublishParamDTO {

    /**
     * 处理器唯一标识
     */
    private String uniqueHandlerKey;

    /**
     * 写入数据时间戳获取接口
     */
    private SetTimestampExecution setTimestampExecution;

    /**
     * 读取数据重试接口
     */
    private ReadRetryExecution readRetryExecution;

    /**
     * 读取大小
     */
    private Integer readSize;

    /**
     * 日志信息，用于标识输出
     */
    private String logInfo;

    /**
     * 开始时间
     */
    private Date start;

    /**
     * 结束时间
     */
    private Date end;

    //region    ****************************** get set ******************************

    public String getUniqueHandlerKey() {
        return uniqueHandlerKey;
    }

    public void setUniqueHandlerKey(String uniqueHandlerKey) {
        this.uniqueHandlerKey = uniqueHandlerKey;
    }

    public SetTimestampExecution getSetTimestampExecution() {
        return setTimestampExecution;
    }

    public void setSetTimestampExecution(SetTimestampExecution setTimestampExecution) {
        this.setTimestampExecution = setTimestampExecution;
    }

    public ReadRetryExecution getReadRetryExecution() {
        return readRetryExecution;
    }

    public void setReadRetryExecution(ReadRetryExecution readRetryExecution) {
        this.readRetryExecution = readRetryExecution;
    }

    /**
     * This field is boxed and null until set. AsyncConfig's readSize default of 100 is a separate
     * value and is not applied here.
     */
    public Integer getReadSize() {
        return readSize;
    }

    public void setReadSize(Integer readSize) {
        this.readSize = readSize;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }

    public Date getStart() {
        return start;
    }

    /**
     * The Date is stored as passed, not copied, so changing the caller's Date afterwards also
     * moves this window's start.
     */
    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * The end Date is kept by reference in the same way, and nothing here checks that it falls
     * after start.
     */
    public void setEnd(Date end) {
        this.end = end;
    }

    //endregion
}
