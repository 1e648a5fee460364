/*
 * Contract for executing one queued record, given the config, the Redis engine and the concurrency
 * manager used to limit parallel runs.
 */
package com.lc.extension.async.service;

import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.dto.ExecuteParamDTO;
import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;

public interface AsyncExecuteService {
    void execute(ExecuteParamDTO executeParamDTO, AsyncConfig asyncConfig, AsyncRedissonEngine asyncRedissonEngine, IConcurrentCollectionManager concurrentCollectionManager);
}
