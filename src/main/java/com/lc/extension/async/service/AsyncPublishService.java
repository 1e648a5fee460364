/*
 * Contract for loading the records that the publish parameters describe and pushing them to the
 * async queue.
 */
package com.lc.extension.async.service;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.dto.PublishParamDTO;
import com.lc.extension.async.engine.AsyncRedissonEngine;

public interface AsyncPublishService {
    void publish(PublishParamDTO publishParamDTO, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine);
}
