/*
 * Defines the storage contract for queue records. A backend reports its type and is prepared
 * through initiation. It then stores, updates, fetches, removes and queries records, and can reset
 * the status of records older than a given time. The retry runnables depend on update to persist a
 * record they have rescheduled.
 */
package com.lc.extension.async.storage;

import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.entity.PageList;
import com.lc.extension.async.entity.QueryVO;
import com.lc.extension.async.entity.QueueRecordEntity;

import java.util.Date;
import java.util.List;

public interface AsyncStoragePolicy {
    String getStorageType();
    void initiation();
    void inserts(List<QueueRecordEntity> queueRecordEntityList);
    void insert(QueueRecordEntity queueRecordEntity);
    void update(QueueRecordEntity queueRecordEntity);
    QueueRecordEntity get(String id);
    void remove(String id);
    void remove(List<String> ids);
    void remove(String name, String id);
    void remove(List<String> names, List<String> ids);
    List<QueueRecordEntity> list(QueryVO queryVO, boolean isPackage);  // 查询需要处理的数据
    PageList<QueueRecordEntity> page(QueryVO queryVO, boolean isPackage); // 分页查询
    void recoverStatus(String applicationName, String handlerName, Date before, AsyncStatus recoverStatus, String recoverCause);
}
