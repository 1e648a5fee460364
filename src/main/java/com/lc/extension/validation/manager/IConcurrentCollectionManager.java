package com.lc.extension.validation.manager;

/**
 * 并发集合管理：记录正在处理中的标识
 */
public interface IConcurrentCollectionManager {

    /**
     * 占用标识
     * @return 占用成功为 true，已被占用为 false
     */
    boolean add(String key);

    /**
     * 释放标识
     */
    void remove(String key);
}
