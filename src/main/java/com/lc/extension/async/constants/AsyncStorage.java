package com.lc.extension.async.constants;

/**
 * 存储
 */
public interface AsyncStorage {

    //region  ****************************** 存储名称 ******************************

    /**
     * 默认存储名称-前缀
     */
    String DEFAULT_STORAGE_NAME_PREFIX = "asp";

    /**
     * 存储名称-队列数据记录
     */
    String STORAGE_NAME_QUEUE_RECORD_ENTITY = "queue_record_entity";

    /**
     * 存储名称-队列数据参数
     */
    String STORAGE_NAME_QUEUE_PARAM_ENTITY = "queue_param_entity";

    //endregion
}
