/*
 * Template for moving loaded records into a waiting queue. Records are first loaded through the
 * subclass's whileLoad, then the timestamp callback is applied. Each record is then pushed onto a
 * bounded Redis queue keyed by application and handler, with the configured timeout in seconds and
 * the retry callback taken from the parameters. A summary with the record count and the time
 * window is logged at info level, or at debug level when nothing was loaded.
 */
package com.lc.extension.async.service;

import cn.hutool.core.date.DateUtil;

import com.google.common.collect.Lists;
import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.dto.PublishParamDTO;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.function.SetTimestampExecution;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsAsyncPublishService implements AsyncPublishService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbsAsyncPublishService.class);

    @Override
    public void publish(PublishParamDTO publishParamDTO, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine) {
        List<QueueRecordEntity> datas = load(publishParamDTO);
        publish(publishParamDTO, datas, asyncConfig, asyncRedissonEngine);
    }

    /**
     * The read timestamp is advanced here, so it has already moved before any record is queued.
     */
    protected List<QueueRecordEntity> load(PublishParamDTO publishParamDTO) {
        List<QueueRecordEntity> queueRecordEntitys = Lists.newArrayList();
        // If whileLoad throws, the timestamp callback below never runs and the stored read time
        // stays unchanged.
        whileLoad(queueRecordEntitys, publishParamDTO);
        SetTimestampExecution setTimestampExecution = publishParamDTO.getSetTimestampExecution();
        // Null when the caller supplied no callback, in which case no timestamp is written.
        if (Objects.nonNull(setTimestampExecution)) {
            setTimestampExecution.apply(null);
        }
        return queueRecordEntitys;
    }

    /**
     * The subclass fills the given list in place.
     */
    protected abstract void whileLoad(List<QueueRecordEntity> queueRecordEntitys, PublishParamDTO publishParamDTO);

    protected void publish(PublishParamDTO publishParamDTO, List<QueueRecordEntity> queueRecordEntitys, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine) {
        String logInfo = publishParamDTO.getLogInfo();
        Date begin = publishParamDTO.getStart();
        Date end = publishParamDTO.getEnd();
        // A null or empty list skips queueing entirely.
        if (Objects.nonNull(queueRecordEntitys) && !queueRecordEntitys.isEmpty()) {
            Iterator<QueueRecordEntity> queueIterator = queueRecordEntitys.iterator();
            while (queueIterator.hasNext()) {
                QueueRecordEntity value = queueIterator.next();
                // For application app and handler h, the queue key is app.h. followed by the
                // WAITING_QUEUE constant; each record is pushed separately.
                asyncRedissonEngine.publishBounded(asyncConfig.getApplicationName() + "." + publishParamDTO.getUniqueHandlerKey() + "." + AsyncRedissonEngine.WAITING_QUEUE, value, asyncConfig.getBoundedTimeoutSeconds(), TimeUnit.SECONDS, publishParamDTO.getReadRetryExecution());
            }
            if (LOGGER.isInfoEnabled()) {
                // A null start means no earlier read time was stored, so only the end of the
                // window is printed.
                if (Objects.isNull(begin)) {
                    LOGGER.info("{} - Async biz {} successful by bizs:{}, before {}", Thread.currentThread().getName(), logInfo, queueRecordEntitys.size(), DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    LOGGER.info("{} - Async biz {} successful by bizs:{}, between {} to {}", Thread.currentThread().getName(), logInfo, queueRecordEntitys.size(), DateUtil.format(begin, "yyyy-MM-dd HH:mm:ss"), DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
                }
            }
        } else if (LOGGER.isDebugEnabled()) {
            if (Objects.isNull(begin)) {
                LOGGER.debug("{} - Async biz {} successful by bizs:0, before {}", Thread.currentThread().getName(), logInfo, DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
            } else {
                LOGGER.debug("{} - Async biz {} successful by bizs:0, between {} to {}", Thread.currentThread().getName(), logInfo, DateUtil.format(begin, "yyyy-MM-dd HH:mm:ss"), DateUtil.format(end, "yyyy-MM-dd HH:mm:ss"));
            }
        }

    }
}
