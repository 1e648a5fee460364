/*
 * Wraps Redisson for the async pipeline. Every resource name is c.b.c, then the caller's appName,
 * then a short suffix. initRateLimiter and initBoundedQueue create or adopt the Redis objects and
 * cache them in static maps shared by every instance in the JVM. getRateLimiter, publishBounded
 * and consumeBounded only read those maps, so the matching init must run first for the same
 * appName. Records that fail to enter the queue go to a ReadRetryExecution.
 */
package com.lc.extension.async.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Maps;
import com.lc.extension.async.function.ReadRetryExecution;
import com.lc.extension.async.utils.JacksonUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RBoundedBlockingQueue;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步配套Redisson引擎
 */
public class AsyncRedissonEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncRedissonEngine.class);
    private static final String CONCURRENT = "c.b.c";
    public static final String CONCURRENT_SIZE = "cs";
    public static final String READ_TIMESTAMP = "rd-tstp";
    public static final String WAITING_QUEUE = "wq";
    public static final String SIZE = "s";
    public static final String QUEUE = "q";
    public static final String RATE_LIMITER = "rl";

    /**
     * Keyed by the full queue name, not by appName, and filled only by initBoundedQueue.
     */
    private static final Map<String, RBoundedBlockingQueue<Object>> EXEC_BOUNDED_QUEUES = Maps.newConcurrentMap();
    private static final Map<String, RRateLimiter> RATE_LIMITERS = Maps.newConcurrentMap();

    private RedissonClient redissonClient;

    public AsyncRedissonEngine(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public RedissonClient getRedissonClient() {
        return redissonClient;
    }

    /**
     * Counter named c.b.c.<appName>.s, fetched from Redisson on each call rather than cached.
     */
    public RAtomicLong getSize(String appName) {
        String name = new StringBuilder()
                .append(CONCURRENT)
                .append(".").append(appName)
                .append(".").append(SIZE).toString();
        return redissonClient.getAtomicLong(name);
    }

    public void initRateLimiter(String appName, long rate, long rateInterval) {
        String name = new StringBuilder()
                .append(CONCURRENT)
                .append(".").append(appName)
                .append(".").append(RATE_LIMITER).toString();
        RRateLimiter rateLimiter = redissonClient.getRateLimiter(name);
        // trySetRate leaves an existing rate untouched, so the first initializer fixes rate per
        // rateInterval seconds; OVERALL shares that quota across all clients of the limiter.
        rateLimiter.trySetRate(
                RateType.OVERALL,
                rate,
                rateInterval,
                RateIntervalUnit.SECONDS);
        RATE_LIMITERS.put(name, rateLimiter);
    }

    public RRateLimiter getRateLimiter(String appName) {
        String name = new StringBuilder()
                .append(CONCURRENT)
                .append(".").append(appName)
                .append(".").append(RATE_LIMITER).toString();
        // Returns null when initRateLimiter has not run for this appName in this JVM.
        return RATE_LIMITERS.get(name);
    }

    public void initBoundedQueue(String appName, int capacity, List<Object> allDatas) {
        String name = new StringBuilder()
                .append(CONCURRENT)
                .append(".").append(appName)
                .append(".").append(QUEUE).toString();
        RBoundedBlockingQueue<Object> boundedBlockingQueue = redissonClient.getBoundedBlockingQueue(name);
        // On a rebuild the capacity is raised to at least the saved element count so all of them
        // fit back: a request of 20 with 30 saved sets 30.
        boolean trySetCapacity = boundedBlockingQueue.trySetCapacity(Objects.isNull(allDatas) ? capacity : Math.max(capacity, allDatas.size()));
        // 已有队列容量不变时沿用，其他节点仍在读写
        if (!trySetCapacity && boundedBlockingQueue.remainingCapacity() + boundedBlockingQueue.size() != capacity) {
            // Capacity is already set to a different total, so the elements are saved, the queue
            // is deleted and the call repeats with them. Example: the queue holds 30 with 70
            // remaining, and the request is 50. Since 70+30≠50, the queue is rebuilt at 50 and the
            // 30 elements are re-added.
            List<Object> all = boundedBlockingQueue.readAll();
            boundedBlockingQueue.delete();
            initBoundedQueue(appName, capacity, all);
        } else {
            LOGGER.warn("Queue trySetCapacity of '{}'", capacity);
            if (Objects.nonNull(allDatas) && allDatas.size() > 0) {
                // allDatas is non-null on the rebuild pass, where the saved elements are restored
                // into the freshly sized queue.
                boundedBlockingQueue.addAll(allDatas);
            }
            EXEC_BOUNDED_QUEUES.put(name, boundedBlockingQueue);
        }
    }

    public void publishBounded(String appName, Object data, long delay, TimeUnit timeUnit, ReadRetryExecution readRetryExecution) {
        String name = new StringBuilder()
                .append(CONCURRENT)
                .append(".").append(appName)
                .append(".").append(QUEUE).toString();
        try {
            // Non-positive delays become a 1 ms wait before the offer gives up.
            if (delay <= 0) {
                delay = 1;
                timeUnit = TimeUnit.MILLISECONDS;
            }

            boolean offer = EXEC_BOUNDED_QUEUES.get(name).offer(data, delay, timeUnit);
            if (offer) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("新增队列元素：{} -> {}", name, JacksonUtil.mapper().writeValueAsString(data));
                }
            } else {
                // offer returns false when no room frees up within the wait; the record then goes
                // to the retry function if one was given.
                if (Objects.nonNull(readRetryExecution)) {
                    readRetryExecution.apply(data);
                }
            }
        } catch (InterruptedException | JsonProcessingException e) {
            LOGGER.warn("Queue offer failure", e);
            // An interruption or a debug-serialization error also hands the record to the retry
            // function.
            if (Objects.nonNull(readRetryExecution)) {
                readRetryExecution.apply(data);
            }
        }
    }

    public Object consumeBounded(String appName, long delay, TimeUnit timeUnit) {
        String name = new StringBuilder()
                .append(CONCURRENT)
                .append(".").append(appName)
                .append(".").append(QUEUE).toString();
        try {
            RBoundedBlockingQueue<Object> boundedBlockingQueue = EXEC_BOUNDED_QUEUES.get(name);
            if (delay <= 0) {
                delay = 1;
                timeUnit = TimeUnit.MILLISECONDS;
            }
            // Waits up to the delay and returns null if nothing arrives; an interruption also ends
            // in null.
            Object rtn = boundedBlockingQueue.poll(delay, timeUnit);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("消费队列元素：{} -> {}", name, JacksonUtil.mapper().writeValueAsString(rtn));
            }
            return rtn;
        } catch (InterruptedException | JsonProcessingException e) {
            LOGGER.warn("Queue poll failure", e);
            return null;
        }
    }
}
