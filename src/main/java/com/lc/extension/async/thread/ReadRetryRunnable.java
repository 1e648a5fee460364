/*
 * Reschedules a record after a failed read, mirroring the execution retry but with the read retry
 * count and read retry limit. Past the limit it does nothing. Otherwise the record is set pending,
 * its read count is raised, its create time is pushed forward by the backoff and the record is
 * saved through the storage policy.
 */
package com.lc.extension.async.thread;

import cn.hutool.core.date.DateUtil;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.constants.AsyncStatus;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.storage.AsyncStoragePolicy;

import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadRetryRunnable implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadRetryRunnable.class);
    private final AsyncConfig asyncConfig;
    private final QueueRecordEntity queueRecordEntity;
    private final AsyncStoragePolicy asyncStoragePolicy;

    public ReadRetryRunnable(AsyncConfig asyncConfig, AsyncStoragePolicy asyncStoragePolicy, QueueRecordEntity queueRecordEntity) {
        this.asyncConfig = asyncConfig;
        this.asyncStoragePolicy = asyncStoragePolicy;
        this.queueRecordEntity = queueRecordEntity;
    }
    @Override
    public void run() {
        Integer readRetryTimes = queueRecordEntity.getReadRetryTimes();
        readRetryTimes = Optional.ofNullable(readRetryTimes).orElse(0);

        // Backoff minutes use the count before the increment: 2 << 0 is 2, 2 << 1 is 4, 2 << 3 is
        // 16.
        int afterMins = 2 << readRetryTimes.intValue();
        readRetryTimes = readRetryTimes + 1;
        // If the read retry limit is 0, even the first retry gives count 1 > 0, so the record is
        // never rescheduled.
        if(readRetryTimes > asyncConfig.getReadRetry()) {
            // 停止重试
            return;
        } else {
            // 重新更改执行状态
            queueRecordEntity.setStatus(AsyncStatus.PENDDING.getValue());
            queueRecordEntity.setReadRetryTimes(readRetryTimes);
            // 指数退避
            Date current = new Date();
            // The new create time is the current time plus afterMins, and the log line formats
            // exactly this value.
            queueRecordEntity.setCreateTime(DateUtil.offsetMinute(current, afterMins).toLocalDateTime());
            if(LOGGER.isInfoEnabled()) {
                LOGGER.info("\u6570\u636e{}\u4e8e{}\u5206\u949f({})\u540e\u91cd\u8bd5\u6267\u884c\u3002", queueRecordEntity.getId(), afterMins, DateUtil.format(queueRecordEntity.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            }
            // Only this call writes the changes; the earlier setters touch just the in-memory
            // record.
            asyncStoragePolicy.update(queueRecordEntity);
        }
    }

}
