/*
 * Wraps a response as a numeric state, an optional failure cause and typed data. The constructor
 * sets only state, so cause and data stay null until their setters run.
 */
package com.lc.extension.async.entity;

/**
 * 接口返回结果
 */
public class RestResult<T> {

    /**
     * 状态码
     */
    private int state;

    /**
     * 失败原因
     */
    private String cause;

    /**
     * 数据
     */
    private T data;

    public RestResult(int state) {
        this.state = state;
    }

    //region     ****************************** get set ******************************

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    //endregion

}
