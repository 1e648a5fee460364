/*
 * Spring Boot auto-configuration that is active unless the enabled property under the AsyncConfig
 * prefix is set to false; a missing property counts as enabled. It imports AsyncConfig and
 * AsyncProvider and registers three beans: an engine built on the host's RedissonClient, a
 * relational storage policy on the host's DataSource, and an in-memory set of claimed keys.
 */
package com.lc.extension.async.config;

import com.lc.extension.async.engine.AsyncRedissonEngine;
import com.lc.extension.async.provider.AsyncProvider;
import com.lc.extension.async.storage.AsyncStoragePolicy;
import com.lc.extension.async.storage.DbmsAsyncStoragePolicy;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.manager.MemoryConcurrentCollectionManager;

import javax.sql.DataSource;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * 自动配置：宿主应用提供 RedissonClient 与 DataSource
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = AsyncConfig.PREFIX, value = "enabled", matchIfMissing = true)
@Import({AsyncConfig.class, AsyncProvider.class})
public class AsyncAutoConfiguration {

    @Bean
    public AsyncRedissonEngine asyncRedissonEngine(RedissonClient redissonClient) {
        return new AsyncRedissonEngine(redissonClient);
    }

    @Bean
    public AsyncStoragePolicy asyncStoragePolicy(AsyncConfig asyncConfig, DataSource dataSource) {
        AsyncStoragePolicy asyncStoragePolicy = new DbmsAsyncStoragePolicy(asyncConfig, dataSource);
        // Tables are created while this bean is built, so both exist before any other bean stores
        // or queries through the policy.
        asyncStoragePolicy.initiation();
        return asyncStoragePolicy;
    }

    @Bean
    public IConcurrentCollectionManager concurrentCollectionManager() {
        return new MemoryConcurrentCollectionManager();
    }
}
